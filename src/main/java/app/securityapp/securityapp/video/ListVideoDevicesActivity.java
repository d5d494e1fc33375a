/*
 * Shows the video devices of one subscription, fetched from a backend with a JSON POST, and lets
 * the user open, edit, authorize, add or delete each one. onCreate reads the session user and the
 * subscription id, registers the activity on the Application object, then listDevices starts
 * DevicesTask, whose onPostExecute hands the parsed list to fillList and its adapter. A long press
 * on a row asks for confirmation and runs DeleteDeviceTask, which on success calls listDevices
 * again to reload the whole list. showProgress swaps the spinner and the list around every
 * request, and both tasks read the shared host and usuario fields.
 */
package app.securityapp.securityapp.video;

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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.GmailToken;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.VideoDevice;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;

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

public class ListVideoDevicesActivity extends AppCompatActivity {
    SessionManager session;
    private CSEDnet csednet;
    /**
     * Subscription whose devices are listed; taken from the launching intent, sent in the list
     * request and passed on to the add and camera screens.
     */
    private String suscription_id;
    private String host;
    /**
     * Holds the running list task; reset to null when it finishes or is cancelled.
     */
    private DevicesTask devicesTask = null;
    /**
     * Holds the running delete task; reset to null the same way as devicesTask.
     */
    private DeleteDeviceTask deleteDeviceTask = null;
    private ListView list_devices;
    private View mProgressView;
    private CustomListAdapter adapterNormal;
    /**
     * Filled in onCreate from the session; both tasks send its id and token with every request.
     */
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_video_devices);
        // Session class instance
        session = new SessionManager(getApplicationContext());
        session.checkLogin();
        // The user id and token are read from the session details map under the keys "id" and
        // "token".
        HashMap<String, String> user_ = session.getUserDetails();
        usuario.setId(user_.get("id"));
        usuario.setToken(user_.get("token"));

        csednet = (CSEDnet) getApplication();
        // Publishes this instance on the Application object so other code can reach it; onDestroy
        // clears it only while it still points here, so a newer instance's registration is not
        // wiped.
        csednet.listVideoDevicesActivity = this;

        Intent intent = getIntent();
        suscription_id = intent.getStringExtra("suscription_id");
        // Base service address; request paths such as "video/devices/list" are appended with no
        // separator, so the base string must carry its own trailing one.
        host = getString(R.string.service_url);
        mProgressView = findViewById(R.id.loading_progress);
        list_devices = (ListView) findViewById(R.id.list_devices);

        // Loading starts as soon as the views are bound, with the spinner shown until the task
        // ends.
        listDevices();
    }

    @Override
    protected void onDestroy() {
        if (csednet != null && csednet.listVideoDevicesActivity == this) {
            csednet.listVideoDevicesActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Creates a new DevicesTask on each call because an AsyncTask instance can be executed only
     * once; the spinner is shown before the request starts.
     */
    public void listDevices() {
        showProgress(true);
        devicesTask = new DevicesTask();
        devicesTask.execute((Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home button closes the screen and consumes the event; the add action opens the
            // add screen for the same subscription, then falls through to the superclass.
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_add:
                Intent intent = new Intent(getApplicationContext(), AddVideoDeviceActivity.class);
                intent.putExtra("suscription_id", suscription_id);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On API 13 and up both views fade over the system short animation time; visibility is set at
     * once and again when each fade ends, so the final state holds after the animation. Older
     * versions just toggle visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            list_devices.setVisibility(show ? View.GONE : View.VISIBLE);
            list_devices.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_devices.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_devices.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * A new adapter replaces the old one on every load, so a reload after a delete shows only the
     * freshly fetched devices.
     */
    public void fillList(ArrayList<VideoDevice> lista) {
        adapterNormal = new CustomListAdapter(getApplicationContext(), lista);
        list_devices.setAdapter(adapterNormal);
    }

    /**
     * Confirming shows the spinner and deletes the device by its id; cancelling only closes the
     * dialog and leaves the list as it is.
     */
    public void showDeleteDeviceDialog(final VideoDevice device) {
        new MaterialDialog.Builder(ListVideoDevicesActivity.this)
                .title(R.string.delete_device)
                .content(R.string.confirmar_delete_device)
                .positiveText(R.string.confirmar)
                .onPositive((dialog, which) -> {
                    showProgress(true);
                    deleteDeviceTask = new DeleteDeviceTask(device.getId());
                    deleteDeviceTask.execute((Void) null);
                })
                .negativeText(R.string.cancel)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();

    }

    /**
     * Binds each VideoDevice to a row and wires its edit, Gmail, open and delete gestures; item
     * ids are simply the positions.
     */
    public class CustomListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<VideoDevice> listData;

        public CustomListAdapter(Context aContext, ArrayList<VideoDevice> listData) {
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
            final ViewHolder holder;
            // Rows are recycled: the layout is inflated and a holder created only for a new view,
            // and a recycled view brings back its holder from its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_video_devices, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.edit = (ImageView) convertView.findViewById(R.id.edit_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder is refreshed for the current position on every bind, so listeners that
            // read it later see the device now shown in the row, not the one it held before
            // recycling.
            holder.device = listData.get(position);
            holder.id = listData.get(position).getId();
            holder.name.setText(listData.get(position).getName());
            // The edit button carries the holder as its tag, which the click listener reads to
            // copy every device field into the edit screen's extras.
            holder.edit.setTag(holder);

            holder.edit.setOnClickListener(view -> {

                final ViewHolder holder1 = (ViewHolder) view.getTag();
                Intent intent = new Intent(getApplicationContext(), EditVideoDeviceActivity.class);
                intent.putExtra("id", holder1.device.getId());
                intent.putExtra("suscription_id", holder1.device.getSuscription_id());
                intent.putExtra("type", holder1.device.getType());
                intent.putExtra("brand", holder1.device.getBrand());
                intent.putExtra("serie", holder1.device.getSerie());
                intent.putExtra("name", holder1.device.getName());
                intent.putExtra("ip", holder1.device.getIp());
                intent.putExtra("port", holder1.device.getPort());
                intent.putExtra("username", holder1.device.getUsername());
                intent.putExtra("password", holder1.device.getPassword());
                startActivity(intent);
            });

            // A device's Gmail authorization code is given from its row.
            convertView.findViewById(R.id.gmail_btn).setOnClickListener(view -> {
                // This listener reads the captured holder directly; since a recycled view keeps
                // the same holder object, it still gets the device bound last.
                Intent intent = new Intent(getApplicationContext(), GmailTokenActivity.class);
                intent.putExtra("video_device_id", holder.device.getId());
                startActivity(intent);
            });

            // Opening a row shows that device's cameras; the subscription id passed is the
            // activity's own, not the device's.
            convertView.setOnClickListener(v -> {
                final ViewHolder holder1 = (ViewHolder) v.getTag();
                Intent intent = new Intent(getApplicationContext(), ListVideoCamerasActivity.class);
                intent.putExtra("video_device_id", holder1.device.getId());
                intent.putExtra("suscription_id", suscription_id);
                startActivity(intent);
            });

            // Returning true consumes the long press so the row's normal click does not also fire.
            convertView.setOnLongClickListener(v -> {
                final ViewHolder holder1 = (ViewHolder) v.getTag();
                showDeleteDeviceDialog(holder1.device);
                return true;
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            String id;
            ImageView edit;
            VideoDevice device;
        }
    }

    /**
     * Fetches the device list in the background; lista is filled there and read by onPostExecute
     * on the UI thread, and error carries the message shown on failure.
     */
    public class DevicesTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<VideoDevice> lista = new ArrayList<>();
        private String error = "";

        DevicesTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            /**Create the body*/
            JSONObject ret;
            String jsonText;
            Map<String, String> map;
            Iterator<?> keys;
            CloseableHttpClient httpclient = null;
            try {
                // The request body holds user_id, token and suscription_id, sent as JSON text.
                ret = new JSONObject();
                httpclient = HttpClientBuilder.create().build();
                String url = host + "video/devices/list";
                HttpPost httpPost = new HttpPost(url);
                ret.put("user_id", usuario.getId());
                ret.put("token", usuario.getToken());
                ret.put("suscription_id", suscription_id);

                StringEntity se = new StringEntity(ret.toString());
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httpPost);

                // Only status 200 is parsed; any other status fails with a fixed connection error
                // message.
                if (response.getStatusLine().getStatusCode() == 200) {
                    jsonText = EntityUtils.toString(response.getEntity());
                    ret = new JSONObject(jsonText);
                    // Every top-level value is flattened to a string, so the "video_devices" array
                    // ends up as its JSON text and is parsed again below.
                    keys = ret.keys();
                    map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, ret.getString(key));
                    }
                    // "OK" means success; any other status takes the server's "error" text as the
                    // message.
                    if (map.get("status").equals("OK")) {
                        JSONArray array = new JSONArray(map.get("video_devices"));
                        for (int i = 0; i < array.length(); i++) {
                            // Each device object is flattened the same way; a key the server omits
                            // leaves that field null.
                            JSONObject obj = array.getJSONObject(i);
                            keys = obj.keys();
                            map = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = (String) keys.next();
                                map.put(key, obj.getString(key));
                            }
                            VideoDevice device = new VideoDevice();
                            device.setId(map.get("_id"));
                            device.setUser_id(map.get("user_id"));
                            device.setSuscription_id(map.get("suscription_id"));
                            device.setType(map.get("type"));
                            device.setBrand(map.get("brand"));
                            device.setSerie(map.get("serie"));
                            device.setName(map.get("name"));
                            device.setIp(map.get("ip"));
                            device.setPort(map.get("port"));
                            device.setUsername(map.get("username"));
                            device.setPassword(map.get("password"));
                            device.setEmail(map.get("email"));
                            // Every device gets a GmailToken; it stays empty unless a "token"
                            // value is present, in which case that nested object is re-parsed from
                            // its string form.
                            GmailToken token = new GmailToken();
                            if (map.get("token") != null) {
                                obj = new JSONObject(map.get("token"));
                                keys = obj.keys();
                                Map<String, String> tokenMap = new HashMap<>();
                                while (keys.hasNext()) {
                                    String key = (String) keys.next();
                                    tokenMap.put(key, obj.getString(key));
                                }
                                token.setExpiryDate(tokenMap.get("expiry_date"));
                                token.setTokenType(tokenMap.get("token_type"));
                                token.setScope(tokenMap.get("scope"));
                                token.setRefreshToken(tokenMap.get("refresh_token"));
                                token.setAccessToken(tokenMap.get("access_token"));
                            }
                            device.setToken(token);
                            device.setCreated_at(map.get("created_at"));
                            lista.add(device);
                        }
                        // Succeeds only after all devices parse; a JSONException on any one of
                        // them fails the whole load and no list is shown.
                        return true;
                    } else {
                        error = map.get("error");
                        return false;
                    }

                } else {
                    error = "Error de conexión";
                    return false;
                }


            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } finally {
                if (httpclient != null) {
                    try {
                        httpclient.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs on the UI thread: clears the task reference, hides the spinner, then either fills
         * the list or shows the error in a toast.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            devicesTask = null;
            showProgress(false);
            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A cancelled load only hides the spinner and leaves the current list unchanged.
         */
        @Override
        protected void onCancelled() {
            devicesTask = null;
            showProgress(false);
        }
    }

    /**
     * Deletes one device by id on the server and reloads the list when the server confirms it.
     */
    public class DeleteDeviceTask extends AsyncTask<Void, Void, Boolean> {
        private String device_id;
        private String error;

        DeleteDeviceTask(String device_id) {
            this.device_id = device_id;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            /**Create the body*/
            JSONObject ret;
            String jsonText;
            Map<String, String> map;
            Iterator<?> keys;
            CloseableHttpClient httpclient = null;
            try {
                // The body holds user_id, token and the device id under the key "id".
                ret = new JSONObject();
                httpclient = HttpClientBuilder.create().build();
                String url = host + "video/devices/delete";
                HttpPost httpPost = new HttpPost(url);
                ret.put("user_id", usuario.getId());
                ret.put("token", usuario.getToken());
                ret.put("id", device_id);

                StringEntity se = new StringEntity(ret.toString());
                httpPost.setEntity(se);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httpPost);

                // Same rule as the list request: only a 200 response is parsed, and only a status
                // of "OK" counts as success.
                if (response.getStatusLine().getStatusCode() == 200) {
                    jsonText = EntityUtils.toString(response.getEntity());
                    ret = new JSONObject(jsonText);
                    keys = ret.keys();
                    map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        map.put(key, ret.getString(key));
                    }
                    if (map.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = map.get("error");
                        return false;
                    }

                } else {
                    error = "Error de conexión";
                    return false;
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            } finally {
                if (httpclient != null) {
                    try {
                        httpclient.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Success hides the spinner and then starts listDevices, which shows it again while the
         * list is fetched anew; failure keeps the current list and shows the error.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            deleteDeviceTask = null;
            showProgress(false);
            if (success) {
                listDevices();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Cancellation only clears the reference and hides the spinner.
         */
        @Override
        protected void onCancelled() {
            deleteDeviceTask = null;
            showProgress(false);
        }
    }
}
