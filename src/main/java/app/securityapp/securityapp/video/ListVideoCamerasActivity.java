/*
 * Lists the cameras attached to one video device and lets the user add a camera, edit one, or
 * delete one after confirming. onCreate reads the session user and the intent's video_device_id
 * and suscription_id, then listDevices starts DevicesTask. That task posts the user id, token and
 * device id to the service and turns the JSON reply into VideoCamera objects, which fillList hands
 * to a new adapter on the UI thread. A long press opens a confirmation dialog whose positive
 * button starts DeleteDeviceTask, and a successful delete calls listDevices again so the list is
 * reloaded from the server. Both tasks wrap their work in showProgress and show a short toast with
 * the collected error text on failure.
 */
package app.securityapp.securityapp.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.VideoCamera;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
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

public class ListVideoCamerasActivity extends AppCompatActivity {
    /**
     * Points at the running list task and is set back to null in onPostExecute or onCancelled;
     * listDevices assigns a new task without looking at the old value.
     */
    private DevicesTask devicesTask = null;
    private DeleteDeviceTask deleteDeviceTask = null;
    /**
     * Base service URL read from resources. Request paths such as "video/devices/cameras" are
     * appended by plain concatenation, so the base must already end with a separator.
     */
    private String host;
    /**
     * Carries the session id and token, which go into the body of every request both tasks send.
     */
    private User usuario = new User();

    // UI references.
    private View mProgressView;
    private ListView list_devices;
    SessionManager session;

    private CSEDnet csednet;
    /**
     * Read from the launching intent in onCreate. It selects which device's cameras the server
     * returns and is forwarded, with suscription_id, to the add screen.
     */
    private String video_device_id;
    private String suscription_id;

    /**
     * Replaced by a new adapter on each successful fetch rather than updated in place.
     */
    private CustomListAdapter adapterNormal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_video_cameras);

        // Session Manager
        session = new SessionManager(getApplicationContext());

        session.checkLogin();

        // get user data from session
        HashMap<String, String> user = session.getUserDetails();


        // A key missing from the session map leaves the corresponding user field null.
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        csednet = (CSEDnet) getApplication();
        // Registers this instance on the shared application object; onDestroy clears the field
        // again.
        csednet.listVideoCamerasActivity = ListVideoCamerasActivity.this;

        video_device_id = getIntent().getStringExtra("video_device_id");
        suscription_id = getIntent().getStringExtra("suscription_id");
        host = getString(R.string.service_url);
        mProgressView = findViewById(R.id.loading_progress);
        list_devices = (ListView) findViewById(R.id.list_devices);

        listDevices();
    }

    @Override
    protected void onDestroy() {
        // Clears the field only while it still refers to this instance, so an older instance being
        // destroyed does not unregister a newer one that has already replaced it.
        if (csednet.listVideoCamerasActivity == ListVideoCamerasActivity.this) {
            csednet.listVideoCamerasActivity = null;
        }
        super.onDestroy();
    }


    public void listDevices(){
        // Hides the list before the task starts; the matching showProgress(false) comes from the
        // task's onPostExecute or onCancelled.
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
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home){
            // The Up arrow closes this screen, and returning true marks the event as handled.
            finish();
            return true;
        }else if(id == R.id.action_add){
            // The add screen receives the same two ids this screen was opened with; this branch
            // then falls through to the superclass call, whose result is returned.
            Intent i = new Intent(getApplicationContext(), AddVideoCameraActivity.class);
            i.putExtra("video_device_id", video_device_id);
            i.putExtra("suscription_id", suscription_id);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    public void showProgress(final boolean show) {
        // From API 13 the list and spinner cross-fade over the system short animation time.
        // Visibility is set before the fade and set again in onAnimationEnd, so each view finishes
        // in the requested state.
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
            // Older versions swap visibility directly, without animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_devices.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void fillList(ArrayList<VideoCamera> lista){
        adapterNormal = new CustomListAdapter(getApplicationContext(), lista);
        list_devices.setAdapter(adapterNormal);
    }



    public void showDeleteDeviceDialog(final VideoCamera device){
        // The positive button shows the spinner and starts the delete for this camera's id. The
        // negative button only dismisses, and the list is left unchanged until a delete task
        // finishes.
        new MaterialDialog.Builder(this)
                .title(R.string.delete_camera)
                .content(R.string.confirmar_delete_camera)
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
     * Deletes one camera on a background thread. doInBackground returns true only when the server
     * answers 200 with status "OK"; every other path stores a message in error for onPostExecute.
     */
    public class DeleteDeviceTask extends AsyncTask<Void, Void, Boolean> {

        private String device_id;
        private String error;

        DeleteDeviceTask(String id) {
            device_id = id;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpclient = null;
            try {
                JSONObject jsonParam = new JSONObject();
                httpclient = HttpClientBuilder.create().build();
                String url_login = host+"video/cameras/delete";
                Log.e("URL", url_login);
                HttpPost httppost = new HttpPost(url_login);
                jsonParam.put("user_id", usuario.getId());
                jsonParam.put("token", usuario.getToken());
                jsonParam.put("id", device_id);
                httppost.setEntity(new StringEntity(jsonParam.toString()));

                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse resp = httpclient.execute(httppost);
                int statusCode = resp.getStatusLine().getStatusCode();

                // Only a 200 reply is parsed. Any other status sets the fixed connection message
                // and reaches the final return false.
                if (statusCode == 200) {
                    String respStr = EntityUtils.toString(resp.getEntity());

                    JSONObject jObject  = new JSONObject(respStr);

                    // Each top-level value is read with getString, so nested arrays or objects are
                    // kept as JSON text, and status must equal "OK" exactly.
                    Iterator<String> iter = jObject.keys();
                    Map<String,String> responseMap = new HashMap<>();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        responseMap.put(key, jObject.getString(key));
                    }
                    if (responseMap.get("status").equals("OK")){
                        return true;
                    }
                    else{
                        error = responseMap.get("error");
                        return false;
                    }
                }
                else{
                    error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                // In each catch the exception message becomes the toast text shown by
                // onPostExecute.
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
                // Runs whether the request succeeded, returned early or threw, so the client is
                // closed on every path.
                HttpClientUtils.closeQuietly(httpclient);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the reference before touching the UI so a later delete starts from a clean
            // state.
            deleteDeviceTask = null;
            showProgress(false);

            if (success) {
                // Reloads from the server instead of removing the row locally, so the list shows
                // the server's state after the delete.
                listDevices();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task hides the spinner but shows no message.
            deleteDeviceTask = null;
            showProgress(false);
        }
    }


    /**
     * Binds VideoCamera entries to rows of list_video_devices. Each row shows the camera name and
     * has an edit button that opens the edit screen, and a long press on the row starts deletion.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<VideoCamera> listData;
        private LayoutInflater layoutInflater;

        /**
         * Caches the row's views together with the camera it currently shows. It is stored as the
         * tag of both the row and its edit button, so click handlers read the camera bound at
         * click time.
         */
        class ViewHolder {
            TextView name;
            ImageView edit;
            String id;
            VideoCamera device;
        }

        public CustomListAdapter(Context aContext, ArrayList<VideoCamera> listData) {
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
            // The list position doubles as the row id, so ids are not stable after a reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view; a recycled row reuses the
            // holder kept in its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_video_devices, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.edit = (ImageView) convertView.findViewById(R.id.edit_btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Overwritten on every bind, so a recycled row's holder points to the camera now at
            // this position rather than the one it showed before.
            holder.device = listData.get(position);
            holder.id = listData.get(position).getId();

            holder.name.setText(listData.get(position).getName());
            holder.edit.setTag(holder);

            // Copies every camera field the edit screen needs into extras. The holder comes from
            // the button's tag, not from position, so the listener stays correct after the row is
            // recycled.
            holder.edit.setOnClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                Intent i = new Intent(getApplicationContext(), EditVideoCameraActivity.class);
                i.putExtra("id", holder1.device.getId());
                i.putExtra("suscription_id", holder1.device.getSuscription_id());
                i.putExtra("video_device_id", holder1.device.getVideoDeviceId());
                i.putExtra("name", holder1.device.getName());
                i.putExtra("channel", holder1.device.getChannel());
                i.putExtra("port", holder1.device.getPort());
                i.putExtra("rtsp", holder1.device.getRtsp());
                i.putExtra("zonas", holder1.device.getZonas());
                i.putExtra("serie", holder1.device.getSerie());
                i.putExtra("sound_id", holder1.device.getSound_id());
                startActivity(i);
            });

            // The row's tag is the same holder set during inflation, so a long press deletes
            // whichever camera the row currently displays.
            convertView.setOnLongClickListener(v -> {
                ViewHolder holder1 = (ViewHolder) v.getTag();
                showDeleteDeviceDialog(holder1.device);
                return true;
            });

            return convertView;
        }


    }



    /**
     * Fetches the cameras of video_device_id on a background thread. It fills lista while parsing
     * and hands it to fillList only when the whole reply parsed and the status was "OK".
     */
    public class DevicesTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<VideoCamera> lista;
        private String error;

        DevicesTask() {
            // Starts empty for each task. If parsing fails part-way, the partly filled list is
            // discarded because onPostExecute shows the error instead.
            lista = new ArrayList<VideoCamera>();
            error="";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpclient = null;
            try {
                JSONObject jsonParam = new JSONObject();
                httpclient = HttpClientBuilder.create().build();
                String url_login = host+"video/devices/cameras";
                Log.e("URL", url_login);
                HttpPost httppost = new HttpPost(url_login);
                jsonParam.put("user_id", usuario.getId());
                jsonParam.put("token", usuario.getToken());
                jsonParam.put("video_device_id", video_device_id);
                httppost.setEntity(new StringEntity(jsonParam.toString()));

                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                HttpResponse resp = httpclient.execute(httppost);
                int statusCode = resp.getStatusLine().getStatusCode();

                if (statusCode == 200) {
                    String respStr = EntityUtils.toString(resp.getEntity());

                    JSONObject jObject  = new JSONObject(respStr);

                    Iterator<String> iter = jObject.keys();
                    Map<String,String> responseMap = new HashMap<>();
                    while(iter.hasNext()) {
                        String key = iter.next();
                        responseMap.put(key, jObject.getString(key));
                    }
                    if (responseMap.get("status").equals("OK")){
                        // The cameras array was turned into a string by getString above, so it is
                        // parsed again here as a JSONArray.
                        String camerasStr = responseMap.get("cameras");

                        JSONArray jArray = new JSONArray(camerasStr);
                        for(int i = 0 ; i < jArray.length() ; i++){
                            // Each element must be an object, otherwise a JSONException ends the
                            // whole load with that message.
                            JSONObject jsonObjectTmp = jArray.getJSONObject(i);
                            Iterator<String> iterTmp = jsonObjectTmp.keys();
                            Map<String,String> tmpMap = new HashMap<>();
                            while(iterTmp.hasNext()) {
                                String key = iterTmp.next();
                                tmpMap.put(key, jsonObjectTmp.getString(key));
                            }

                            VideoCamera camera = new VideoCamera();
                            // Every field is read as a string; a key missing from the server
                            // object leaves that field null.
                            camera.setId(tmpMap.get("_id"));
                            camera.setUser_id(tmpMap.get("user_id"));
                            camera.setSuscription_id(tmpMap.get("suscription_id"));
                            camera.setVideoDeviceId(tmpMap.get("video_device_id"));
                            camera.setName(tmpMap.get("name"));
                            camera.setChannel(tmpMap.get("channel"));
                            camera.setPort(tmpMap.get("port"));
                            camera.setSerie(tmpMap.get("serie"));
                            camera.setRtsp(tmpMap.get("rtsp"));
                            camera.setZonas(tmpMap.get("zonas"));
                            camera.setSound_id(tmpMap.get("sound_id"));
                            camera.setCreated_at(tmpMap.get("created_at"));

                            // location is stored as [lng, lat]
                            if (tmpMap.get("location") != null){
                                // Example: a location of [-58.38, -34.60] gives lat -34.60 from
                                // index 1 and lng -58.38 from index 0. An array with fewer than
                                // two entries throws a JSONException and fails the load.
                                JSONArray locationJson = new JSONArray(tmpMap.get("location"));
                                camera.setLat(Double.parseDouble(locationJson.get(1).toString()));
                                camera.setLng(Double.parseDouble(locationJson.get(0).toString()));
                            }

                            lista.add(camera);
                        }
                        return true;
                    }
                    else{
                        error = responseMap.get("error");
                        return false;
                    }
                }
                else{
                    error = "Error de conexión";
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
                HttpClientUtils.closeQuietly(httpclient);
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            devicesTask = null;
            showProgress(false);

            if (success) {
                // Runs on the UI thread, so the adapter is attached to the ListView safely after
                // the background parse.
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Like a cancelled delete, a cancelled fetch only restores the list view, which keeps
            // whatever adapter it had before.
            devicesTask = null;
            showProgress(false);
        }
    }
}
