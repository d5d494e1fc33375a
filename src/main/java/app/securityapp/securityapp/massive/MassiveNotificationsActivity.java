/*
 * Lists mass notifications for the logged-in user. onCreate reads the user's id and token from
 * SessionManager, and loadNotifications shows a spinner and runs NotificationsTask, which POSTs
 * them as JSON to the service_url resource plus "notifications/massive/list" on a background
 * thread. On HTTP 200 with status "OK", each element of the returned "notifications" array becomes
 * an Emergency. onPostExecute then hides the spinner and either binds the list through
 * CustomListAdapter or toasts the error text. Tapping a row opens EmergenciaActivity with that
 * row's title, message, cargo and media filenames as extras.
 */
package app.securityapp.securityapp.massive;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Emergency;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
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

public class MassiveNotificationsActivity extends AppCompatActivity {
    private String host;
    /**
     * Holds only the id and token copied from the session; the task sends both in every request.
     */
    private User usuario = new User();
    /**
     * Reference to the running task; cleared when it finishes or is cancelled.
     */
    private NotificationsTask notificationsTask = null;
    private View mProgressView;
    private ListView list_notifications;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_massive_notifications);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        mProgressView = findViewById(R.id.loading_progress);
        list_notifications = (ListView)findViewById(R.id.list_massive_notifications);

        host = getString(R.string.service_url);
        loadNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onCreate; shows the spinner before the task starts so the list stays hidden
     * until onPostExecute.
     */
    public void loadNotifications() {
        showProgress(true);
        notificationsTask = new NotificationsTask();
        notificationsTask.execute((Void) null);
    }

    /**
     * Cross-fades the list and the spinner. Each view's visibility is set immediately and again
     * when its fade ends, and on older API levels visibility is simply toggled without animation.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            list_notifications.setVisibility(show ? View.GONE : View.VISIBLE);
            list_notifications.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_notifications.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_notifications.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Replaces the adapter each time, so the list shows exactly the entries from the latest
     * successful load.
     */
    public void fillList(ArrayList<Emergency> lista) {
        list_notifications.setAdapter(new CustomListAdapter(getApplicationContext(), lista));
    }

    /**
     * lista and error are filled in doInBackground and read in onPostExecute on the main thread,
     * after the background work has finished.
     */
    public class NotificationsTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<Emergency> lista = new ArrayList<>();
        private String error = "";
        NotificationsTask() { }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = null;
            try {
                JSONObject jsonObject = new JSONObject();
                httpClient = HttpClientBuilder.create().build();
                String endPoint = host + "notifications/massive/list";
                HttpPost post = new HttpPost(endPoint);

                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());

                StringEntity se = new StringEntity(jsonObject.toString(), "UTF-8");
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(post);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String json_string = EntityUtils.toString(response.getEntity());
                    JSONObject result = new JSONObject(json_string);

                    // Every top-level value is flattened to text with getString, so the
                    // "notifications" array arrives as its JSON text and is parsed again below.
                    Iterator<String> iter = result.keys();
                    Map<String, String> object = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        object.put(key, result.getString(key));
                    }

                    // Only a status of "OK" returns true; any other status puts the server's
                    // "error" value into the toast text.
                    if(object.get("status").equals("OK")) {
                        JSONArray notifications = new JSONArray(object.get("notifications"));

                        // Each element's fields are flattened to strings in the same way; keys the
                        // server omits leave the matching Emergency field null.
                        for (int i =0; i<notifications.length(); i++) {
                            JSONObject notificationObject = notifications.getJSONObject(i);
                            Iterator<String> iterator = notificationObject.keys();
                            Map<String, String> notification = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                notification.put(key, notificationObject.getString(key));
                            }

                            Emergency emergency = new Emergency();
                            emergency.setId(notification.get("_id"));
                            emergency.setTipo(notification.get("tipo"));
                            emergency.setTitle(notification.get("title"));
                            emergency.setMensaje(notification.get("mensaje"));
                            emergency.setCargo(notification.get("cargo"));
                            emergency.setImageFilename(notification.get("image_filename"));
                            emergency.setSoundFilename(notification.get("sound_filename"));
                            emergency.setVideoFilename(notification.get("video_filename"));
                            emergency.setCreated(notification.get("created"));
                            lista.add(emergency);
                        }
                        return true;
                    } else {
                        error = object.get("error");
                    }
                } else {
                    // A status other than 200 gives a fixed connection-error message instead of
                    // reading the body.
                    error = "Error de conexi\u00f3n";
                }
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
            } catch (IOException ex) {
                ex.printStackTrace();
                error = ex.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                // The client is closed on every path, including early returns and caught
                // exceptions.
                if (httpClient != null) {
                    try {
                        httpClient.close();
                    } catch (IOException ignored) { }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            notificationsTask = null;
            showProgress(false);

            // On failure the toast shows the stored error text; the list is left as it was.
            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            notificationsTask = null;
            showProgress(false);
        }
    }

    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Emergency> listData;
        private LayoutInflater layoutInflater;
        public CustomListAdapter(Context aContext, ArrayList<Emergency> listData) {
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
            // Position doubles as the id because the adapter has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Inflates a row only when there is no recycled view, and caches its child views in a
            // ViewHolder stored as the view's tag.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.list_massive_notifications, null);
                holder = new ViewHolder();
                holder.cargo = (TextView) view.findViewById(R.id.cargo);
                holder.created = (TextView) view.findViewById(R.id.created);
                holder.tipo = (ImageView)view.findViewById(R.id.tipo);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The holder is rebound every time so a recycled row carries its current Emergency;
            // the click handler reads it from the tag rather than from a captured position.
            holder.emergency = listData.get(position);
            holder.title = listData.get(position).getTitle();
            holder.mensaje = listData.get(position).getMensaje();
            holder.cargo.setText(listData.get(position).getCargo());
            holder.created.setText(listData.get(position).getCreated());
            holder.id = listData.get(position).getId();

            // Only the exact string "Emergency" picks the emergency icon; every other type, null
            // included, gets the notification icon.
            if("Emergency".equals(listData.get(position).getTipo())) {
                holder.tipo.setImageResource(R.mipmap.emergency);
            } else {
                holder.tipo.setImageResource(R.mipmap.notification);
            }

            view.setOnClickListener(v -> {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                Emergency emergency = viewHolder.emergency;
                // These extra keys are the ones EmergenciaActivity reads; the id and creation date
                // are not passed.
                Intent intent = new Intent(getApplicationContext(), EmergenciaActivity.class);
                intent.putExtra("title", emergency.getTitle());
                intent.putExtra("message", emergency.getMensaje());
                intent.putExtra("cargo", emergency.getCargo());
                intent.putExtra("image_filename", emergency.getImageFilename());
                intent.putExtra("sound_filename", emergency.getSoundFilename());
                intent.putExtra("video_filename", emergency.getVideoFilename());
                startActivity(intent);
            });

            return view;
        }
        /**
         * Caches the row's child views and its bound Emergency so binding and clicks avoid
         * repeated findViewById lookups.
         */
        class ViewHolder {
            TextView cargo;
            TextView created;
            String title;
            String mensaje;
            String id;
            ImageView tipo;
            Emergency emergency;
        }
    }
}
