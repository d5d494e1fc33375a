/*
 * Home screen that lists the logged-in user's services. onCreate registers this instance on the
 * CSEDnet application object and finishes at once if the session is not logged in. Otherwise it
 * starts NotificationService and ServicesTask, which posts id and token off the main thread and
 * turns each returned entry into a Service for fillList to bind through CustomListAdapter. Tapping
 * a row starts SuscriptionsActivity with that service's id, code and name. Menu items start other
 * screens, and logout stops the notification service before clearing the session. onDestroy clears
 * the application's reference only if it still points at this instance.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.demo.DemoActivity;
import app.securityapp.securityapp.desaparecidos.DesaparecidosActivity;
import app.securityapp.securityapp.massive.MassiveNotificationsActivity;
import app.securityapp.securityapp.model.Service;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.phones.EmergencyPhonesActivity;
import app.securityapp.securityapp.plan_trabajo.PlanCasaActivity;
import app.securityapp.securityapp.record.CameraActivity;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home after login: the services of the user from "services/list". A tapped service opens its
 * subscriptions; the options menu reaches the screens that need no subscription.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Created in onCreate before the login check and used again by the logout item.
     */
    SessionManager session;
    private User usuario = new User();
    private String host;
    /**
     * Application object whose mainActivity field points at the live home screen while one exists.
     */
    private CSEDnet csednet;
    private View mProgressView;
    private ListView list_services;
    private ServicesTask servicesTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        csednet = (CSEDnet) getApplication();
        // Set before the login check, so even an instance that finishes at once is registered here
        // and then unregistered in onDestroy.
        csednet.mainActivity = this;

        session = new SessionManager(getApplicationContext());
        // A push can open this screen after a logout: then only the login screen is shown.
        if (!session.isLoggedIn()) {
            session.checkLogin();
            // Returning here skips all view and task setup, so those fields stay null for this
            // instance.
            finish();
            return;
        }
        // Only id and token are taken from the stored details, and both go into every request.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // The socket listener that turns alarms, reminders and broadcasts into notifications.
        startService(new Intent(getApplicationContext(), NotificationService.class));

        mProgressView = findViewById(R.id.loading_progress);
        list_services = (ListView) findViewById(R.id.list_services);
        host = getString(R.string.service_url);

        showProgress(true);
        servicesTask = new ServicesTask();
        servicesTask.execute((Void) null);
    }

    @Override
    protected void onDestroy() {
        // A newer MainActivity may already have registered itself; the check keeps this older
        // instance from clearing that newer reference.
        if (csednet.mainActivity == this) {
            csednet.mainActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource supplies the item ids handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each known item id starts one screen and returns true; any other id goes to the
        // superclass.
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            // Logout first stops the notification listener, then clears the session and closes
            // this screen.
            stopService(new Intent(getApplicationContext(), NotificationService.class));
            session.logoutUser();
            finish();
            return true;
        } else if (id == R.id.action_profile) {
            startActivity(new Intent(getApplicationContext(), ProfileActivity.class));
            return true;
        } else if (id == R.id.action_desaparecidos) {
            startActivity(new Intent(getApplicationContext(), DesaparecidosActivity.class));
            return true;
        } else if (id == R.id.action_tracking_phones) {
            startActivity(new Intent(getApplicationContext(), TrackingPhonesActivity.class));
            return true;
        } else if (id == R.id.action_emergency_phones) {
            startActivity(new Intent(getApplicationContext(), EmergencyPhonesActivity.class));
            return true;
        } else if (id == R.id.action_massive) {
            startActivity(new Intent(getApplicationContext(), MassiveNotificationsActivity.class));
            return true;
        } else if (id == R.id.action_apps) {
            startActivity(new Intent(getApplicationContext(), AppsActivity.class));
            return true;
        } else if (id == R.id.action_plan_casa) {
            startActivity(new Intent(getApplicationContext(), PlanCasaActivity.class));
            return true;
        } else if (id == R.id.action_demo) {
            startActivity(new Intent(getApplicationContext(), DemoActivity.class));
            return true;
        } else if (id == R.id.action_new_suscription) {
            startActivity(new Intent(getApplicationContext(), SuscriptionActivity.class));
            return true;
        } else if (id == R.id.action_record_video) {
            // The camera screen gets an "origen" extra naming this screen as its source.
            startActivity(new Intent(getApplicationContext(), CameraActivity.class).putExtra("origen", "MainActivity"));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Same swap as on the other list screens, applied to list_services: show true puts the spinner
     * in front, false the list, with fades from API 13 on.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_services.setVisibility(show ? View.GONE : View.VISIBLE);
            list_services.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_services.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_services.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * No empty-state text here; an empty result simply shows no rows.
     */
    public void fillList(ArrayList<Service> lista) {
        list_services.setAdapter(new CustomListAdapter(getApplicationContext(), lista));
    }

    /**
     * Binds each Service to a list_services row showing its name and code, and makes the row open
     * that service's subscriptions.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Service> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Service> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated and its views cached in a tagged ViewHolder only when no recycled
            // view is passed in.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_services, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.service_name);
                holder.code = (TextView) convertView.findViewById(R.id.service_code);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The holder keeps the Service as well as the views, so a click reads whatever service
            // the row currently shows.
            holder.service = listData.get(position);
            holder.name.setText(holder.service.getName());
            holder.code.setText(holder.service.getCode());

            // The listener is set again on every bind and looks up the holder from the clicked
            // view's tag, so a recycled row opens its current service, not the one it showed
            // before.
            convertView.setOnClickListener(v -> {
                ViewHolder row = (ViewHolder) v.getTag();
                Intent intent = new Intent(getApplicationContext(), SuscriptionsActivity.class);
                intent.putExtra("service_id", row.service.getId());
                intent.putExtra("service_code", row.service.getCode());
                intent.putExtra("service_name", row.service.getName());
                startActivity(intent);
            });
            return convertView;
        }

        class ViewHolder {
            Service service;
            TextView name;
            TextView code;
        }
    }

    /**
     * Posts user_id and token as JSON to "services/list" and builds one Service per entry.
     */
    public class ServicesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled in the background and passed to fillList only after success.
         */
        private ArrayList<Service> lista = new ArrayList<>();
        private String error = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client per call, closed in the finally block on every path.
            CloseableHttpClient client = HttpClientBuilder.create().build();
            try {
                JSONObject data_json = new JSONObject();
                HttpPost post = new HttpPost(host + "services/list");
                data_json.put("user_id", usuario.getId());
                data_json.put("token", usuario.getToken());
                // The body is the JSON text {"user_id":..., "token":...}, sent with the JSON
                // headers below.
                post.setEntity(new StringEntity(data_json.toString()));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);
                if (response.getStatusLine().getStatusCode() == 200) {
                    // Top-level values are copied as strings, so "services" arrives as JSON array
                    // text and is parsed again below.
                    JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Map<String, String> jsonResponse = new HashMap<String, String>();
                    for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        jsonResponse.put(key, json.getString(key));
                    }

                    // Only a "status" of "OK" counts as success; otherwise the server's "error"
                    // text is kept for the toast.
                    if (jsonResponse.get("status").equals("OK")) {
                        JSONArray jsonArray = new JSONArray(jsonResponse.get("services"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject row = jsonArray.getJSONObject(i);
                            Map<String, String> datos = new HashMap<String, String>();
                            for (Iterator<String> iter = row.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                datos.put(key, row.getString(key));
                            }
                            // Each entry becomes a Service built from its "_id", "code" and
                            // "name"; other fields are dropped, and a missing one gives null.
                            Service servicio = new Service();
                            servicio.setId(datos.get("_id"));
                            servicio.setCode(datos.get("code"));
                            servicio.setName(datos.get("name"));
                            lista.add(servicio);
                        }
                        return true;
                    } else {
                        error = jsonResponse.get("error");
                        return false;
                    }
                } else {
                    // On a reply other than 200, the body is consumed before the error is set, so
                    // its content is fully read before the client is closed.
                    EntityUtils.consume(response.getEntity());
                    error = "Error de conexión";
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                try {
                    client.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread; it clears the task reference, hides the spinner, then
            // either fills the list or shows the error.
            servicesTask = null;
            showProgress(false);
            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // On cancel only the spinner is hidden; no list and no error appear.
            servicesTask = null;
            showProgress(false);
        }
    }
}
