/*
 * Lists the GPS devices of one subscription and lets the user pick one to show on the GPS map.
 * onCreate reads the session and the "suscription_id" extra, shows the spinner and starts
 * LoadDevicesTask. The task posts the request in the background and turns the reply into Device
 * objects; onPostExecute then either fills the list through CustomListAdapter or toasts the error.
 * Tapping a row passes the device code to the GPS screen held on the application object, when one
 * is set, and finishes this activity.
 */
package app.securityapp.securityapp.gps;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Device;
import app.securityapp.securityapp.model.User;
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
 * The GPS devices of the subscription in the "suscription_id" extra. A tapped device is shown on
 * the map of GpsActivity, and this screen closes.
 */
public class ListDevicesActivity extends AppCompatActivity {
    /**
     * Non-null only while the request runs; cleared when it ends or is cancelled.
     */
    private LoadDevicesTask loadDevicesTask = null;
    /**
     * Only the id and token from the stored session are kept, for the request body.
     */
    private User usuario = new User();
    private View mProgressView;
    private ListView list_gps_devices;
    private String host;
    /**
     * Read from the intent extra of the same name and sent under that key.
     */
    private String suscription_id;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_devices);
        setTitle(getString(R.string.list_devices_title));

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        // A missing extra leaves this null, and org.json's put then drops the key, so the request
        // goes out without it.
        suscription_id = getIntent().getStringExtra("suscription_id");

        mProgressView = findViewById(R.id.loading_progress);
        list_gps_devices = (ListView) findViewById(R.id.list_gps_devices);
        // Base URL; the task appends "devices/list" to it directly.
        host = getString(R.string.service_url);

        // The spinner shows and the list stays hidden until the task finishes.
        showProgress(true);
        loadDevicesTask = new LoadDevicesTask();
        loadDevicesTask.execute((Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button just closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress(final boolean show) {
        // On API 13 and above the list and spinner cross-fade over the platform's short animation
        // time; older versions only switch visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set at once and again in the end listener, so when the fade ends the
            // list matches show.
            list_gps_devices.setVisibility(show ? View.GONE : View.VISIBLE);
            list_gps_devices.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_gps_devices.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The spinner gets the opposite visibility and alpha, so exactly one of the two ends
            // up visible.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_gps_devices.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * There is no empty view here; zero devices just gives a list with no rows.
     */
    public void fillList(ArrayList<Device> lista) {
        list_gps_devices.setAdapter(new CustomListAdapter(getApplicationContext(), lista));
    }

    /**
     * Rows show each device's name, code and phone in server order; the item id is the position.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Device> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Device> listData) {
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
            // A recycled row keeps its ViewHolder in the tag, so views are looked up only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_gps_devices, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.device_name);
                holder.code = (TextView) convertView.findViewById(R.id.device_code);
                holder.phone = (TextView) convertView.findViewById(R.id.device_phone);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The bound Device is stored in the holder, so the click listener reads it from the
            // row's tag rather than from a captured position.
            holder.device = listData.get(position);
            holder.name.setText(holder.device.getName());
            holder.code.setText(holder.device.getCode());
            holder.phone.setText(holder.device.getPhone());

            // The listener is set again on every bind, replacing the old one, so a recycled row
            // always reports the device it now shows.
            convertView.setOnClickListener(v -> {
                ViewHolder row = (ViewHolder) v.getTag();
                // The application object holds the GPS screen reference; when it is null the tap
                // only closes this list.
                CSEDnet csednet = (CSEDnet) getApplication();
                if (csednet.gpsActivity != null) {
                    // Only the device code is passed to the map screen.
                    csednet.gpsActivity.showDevice(row.device.getCode());
                }
                // The list closes whether or not a map screen received the device.
                finish();
            });
            return convertView;
        }

        class ViewHolder {
            Device device;
            TextView name;
            TextView code;
            TextView phone;
        }
    }

    /**
     * Posts user_id, token and suscription_id as JSON to "devices/list", as GpsActivity does.
     */
    public class LoadDevicesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled in doInBackground and handed to fillList only on success.
         */
        private ArrayList<Device> lista = new ArrayList<>();
        /**
         * On failure, holds the server's "error" value, the fixed connection text or an exception
         * message.
         */
        private String error = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // try-with-resources closes the client on every path, including the early returns
            // inside the block.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                JSONObject jsonParam = new JSONObject();
                HttpPost post = new HttpPost(host + "devices/list");
                jsonParam.put("user_id", usuario.getId());
                jsonParam.put("token", usuario.getToken());
                jsonParam.put("suscription_id", suscription_id);
                // The body is encoded as UTF-8, so non-ASCII characters in the values reach the
                // server intact.
                post.setEntity(new StringEntity(jsonParam.toString(), "UTF-8"));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(post);
                // Only 200 is parsed; any other code gives the fixed connection message.
                if (response.getStatusLine().getStatusCode() == 200) {
                    JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Map<String, String> jsonData = new HashMap<String, String>();
                    // Values are flattened to strings, so "devices" arrives as JSON text and is
                    // parsed again below.
                    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        jsonData.put(key, json.getString(key));
                    }
                    if (jsonData.get("status").equals("OK")) {
                        JSONArray datos = new JSONArray(jsonData.get("devices"));
                        for (int i = 0; i < datos.length(); i++) {
                            JSONObject row = datos.getJSONObject(i);
                            Map<String, String> rdata = new HashMap<String, String>();
                            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                                String key = keys.next();
                                rdata.put(key, row.getString(key));
                            }
                            Device device = new Device();
                            // The server's "_id" key fills the device id; a missing key leaves
                            // that field null.
                            device.setId(rdata.get("_id"));
                            device.setCode(rdata.get("code"));
                            device.setName(rdata.get("name"));
                            device.setType(rdata.get("type"));
                            device.setPhone(rdata.get("phone"));
                            lista.add(device);
                        }
                        return true;
                    } else {
                        // A reply that is not OK returns the server's own error text for the
                        // toast.
                        error = jsonData.get("error");
                        return false;
                    }
                } else {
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
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so the field is null once no request is running.
            loadDevicesTask = null;
            showProgress(false);
            if (success) {
                fillList(lista);
            } else {
                // The toast uses the application context and shows the stored error.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            loadDevicesTask = null;
            // After a cancel onPostExecute is skipped, so the spinner is hidden here and the list
            // is left unfilled.
            showProgress(false);
        }
    }
}
