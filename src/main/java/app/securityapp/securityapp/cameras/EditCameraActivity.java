/*
 * Lets the user edit one camera's name, stream address and coordinates, then sends the changes to
 * the server. onCreate fills the form from intent extras and loads the session user. The location
 * menu action opens a progress dialog and registers network and GPS listeners; the first fix fills
 * the latitude and longitude fields and unregisters both listeners. The save button validates the
 * fields and runs EditCameraTask, which posts JSON to the update endpoint off the main thread. Its
 * onPostExecute reports the outcome and, on success, refreshes the camera list and closes the
 * screen. Both flows share the progressDialog field.
 */
package app.securityapp.securityapp.cameras;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Camera;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.google.android.material.snackbar.Snackbar;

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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditCameraActivity extends AppCompatActivity {

    /**
     * Minimum time in milliseconds between location updates. With a minimum distance of 0 any
     * movement qualifies, but the first fix stops updates anyway.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    // UI DATA
    private EditText name_txt;
    private EditText rtsp_txt;
    private TextView latitud_txt;
    private TextView longitud_txt;
    /**
     * Points to the dialog most recently created by showProgress, and every dismiss call in this
     * class acts on that one instance.
     */
    private ProgressDialog progressDialog;
    private Button saveBtn;

    /**
     * Both listeners share this field. Each listener constructor replaces it, so after field
     * initialization it holds an empty Location from the network provider. onLocationChanged
     * copies each fix into it.
     */
    private Location lastLocation = null;
    private LocationManager mLocationManager = null;
    /**
     * Non-null while a save is running. attemptSubmit returns early in that state, and
     * onPostExecute or onCancelled sets it back to null.
     */
    private EditCameraTask editCameraTask = null;
    /**
     * Only the id is later read from this object, as the camera id in the update request. The
     * other values just seed the form.
     */
    private Camera _camera;
    SessionManager session;
    private String host;
    private User usuario = new User();

    /**
     * Index 0 listens to GPS and index 1 to the network provider. startLocationUpdates relies on
     * that order, and stopLocationUpdates removes both.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_camera);


        // Expects the extras id, name, rtsp, lat and lng. getDouble yields 0.0 for a missing
        // coordinate, so the form would then show "0.0".
        Bundle bundle = this.getIntent().getExtras();
        _camera = new Camera();
        _camera.setId(bundle.getString("id"));
        _camera.setName(bundle.getString("name"));
        _camera.setRtsp(bundle.getString("rtsp"));
        _camera.setLat(bundle.getDouble("lat"));
        _camera.setLng(bundle.getDouble("lng"));


        session = new SessionManager(getApplicationContext());
        // The id and token from the session are sent with every update request as user_id and
        // token.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        name_txt = (EditText) findViewById(R.id.name);
        rtsp_txt = (EditText) findViewById(R.id.rtsp);
        // The lat and lng views are cast to EditText but stored as TextView, which is enough for
        // the setText, getText and setError calls made on them.
        latitud_txt = (EditText) findViewById(R.id.lat);
        longitud_txt = (EditText) findViewById(R.id.lng);


        name_txt.setText(_camera.getName());
        rtsp_txt.setText(_camera.getRtsp());
        // String.valueOf turns 12.5 into "12.5", and that text is later sent to the server
        // unchanged unless edited.
        latitud_txt.setText(String.valueOf(_camera.getLat()));
        longitud_txt.setText(String.valueOf(_camera.getLng()));


        saveBtn = (Button) findViewById(R.id.save);

        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        // EditCameraTask appends "cameras/update" directly to this base URL, so the joined path is
        // only correct if it ends with a slash.
        host = getString(R.string.service_url);
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listeners, which are inner classes holding this activity, so no fix is
        // delivered to it after destruction.
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nodo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //noinspection SimplifiableIfStatement
        int id = item.getItemId();


        if (id == android.R.id.home) {
            finish();
            return true;
        }else if(id == R.id.action_location){
            // Fetches the current position to overwrite the coordinate fields. This branch does
            // not return true, so the event still reaches super.
            getLocation();
        }

        return super.onOptionsItemSelected(item);
    }

    private void getLocation(){
        // The dialog opened here is closed by the first fix, by a missing permission, or when both
        // providers are turned off.
        showProgress(this.getResources().getString(R.string.loading));
        //Obtención de la posición, latitud y longitud
        initializeLocationManager();
        startLocationUpdates();
    }


    private void initializeLocationManager() {
        if (mLocationManager == null) {
            // Fetched once and reused, so listeners registered on it can later be removed through
            // the same manager.
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }


    private void startLocationUpdates(){
        // Cleared only when the network request is refused for lack of permission, because the GPS
        // request would be refused the same way and is then skipped.
        boolean gps_enabled = true;
        try{
            // The network provider is tried first, using listener index 1.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,mLocationListeners[1]);

        }
        catch (java.lang.SecurityException ex) {

            gps_enabled = false;
            //Sin permisos, se solicitan
            requestGPSPermission();
        } catch (IllegalArgumentException ex) {
            // A device without this provider throws IllegalArgumentException; this is only logged,
            // and GPS is still tried.
            Log.d("LOCATION", "network provider does not exist, " + ex.getMessage());
        }


        if(gps_enabled){
            try{
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,mLocationListeners[0]);

            }
            catch (java.lang.SecurityException ex) {
                //Sin permisos, se solicitan
                requestGPSPermission();
            } catch (IllegalArgumentException ex) {
                Log.d("LOCATION", "gps provider does not exist " + ex.getMessage());
            }
        }
        // Checked after registering: if neither provider is turned on, the user is asked to enable
        // location and the dialog is closed instead of waiting.
        if(!(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
            //GPS activation snackbar
            Snackbar.make(findViewById(android.R.id.content), this.getResources().getString(R.string.activate_gps),
                    Snackbar.LENGTH_LONG).setAction("Action", null).show();
            progressDialog.dismiss();
        }else{
            Log.i("GPS", "Active");
        }
    }


    private void attemptSubmit() {
        // Ignores taps while a save task exists; the save button is also disabled during that
        // time.
        if (editCameraTask != null) {
            return;
        }

        // Reset errors.
        name_txt.setError(null);
        rtsp_txt.setError(null);
        latitud_txt.setError(null);
        longitud_txt.setError(null);

        // Data from UI
        String name = name_txt.getText().toString().trim();
        String rtsp = rtsp_txt.getText().toString().trim();
        // Coordinates stay as trimmed text and are never parsed, so any non-empty text passes
        // validation and is sent as a string.
        String lat = latitud_txt.getText().toString().trim();
        String lng = longitud_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }
        // Check for a valid rtsp
        else if (TextUtils.isEmpty(rtsp)) {
            rtsp_txt.setError(getString(R.string.error_field_required));
            focusView = rtsp_txt;
            cancel = true;
        }
        // Check for a valid latitud.
        else if (TextUtils.isEmpty(lat)) {
            latitud_txt.setError(getString(R.string.error_field_required));
            focusView = latitud_txt;
            cancel = true;
        }
        // Check for a valid longitud.
        else if (TextUtils.isEmpty(lng)) {
            longitud_txt.setError(getString(R.string.error_field_required));
            focusView = longitud_txt;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // Stays disabled until onPostExecute or onCancelled re-enables it.
            saveBtn.setEnabled(false);
            showProgress(this.getResources().getString(R.string.saving));
            editCameraTask = new EditCameraTask(name, rtsp, lat, lng);
            // AsyncTask runs doInBackground off the main thread, then onPostExecute on it.
            editCameraTask.execute((Void) null);
        }
    }


    public void showProgress(String message){
        // A new dialog is built on each call and replaces the field's previous reference.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);

        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // The user cannot dismiss it with back or an outside touch, so it stays until the
        // operation that opened it closes it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    //Verifica el permiso de GPS
    private void requestGPSPermission() {
        //GPS Permission Checking
        progressDialog.dismiss();
        // The loading dialog has just been closed because locating cannot go on without
        // permission. Permission is requested only if not already held, and the answer arrives in
        // onRequestPermissionsResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            //Sin permisos, se solicitan
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String permissions[], final int[] grantResults) {
        // Only the fine-location request code is handled; any other code passes through the switch
        // untouched.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                //Acepta permisos GPS
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // A grant repeats the same provider registration. A denial or an empty result
                    // array does nothing further.
                    initializeLocationManager();
                    startLocationUpdates();
                }
        }
    }


    /**
     * Does nothing if location was never requested, since the manager is still null. Otherwise it
     * removes both listeners, logging any failure and moving on so the other listener is still
     * removed.
     */
    private void stopLocationUpdates() {
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("LOCATION", "fail to remove location listeners, ignore", ex);
                }
            }
        }
    }

    /**
     * Routes one provider's callbacks into the shared form fields; only onLocationChanged acts.
     */
    private class LocationListener implements android.location.LocationListener
    {
        //Guarda la ubicación más reciente
        public LocationListener(String provider)
        {
            //lastLocation se ajusta a 0,0 origen
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {
            // Copies the fix into the shared Location instead of keeping a reference to the passed
            // object.
            lastLocation.set(location);

            latitud_txt.setText(String.valueOf(lastLocation.getLatitude()));
            longitud_txt.setText(String.valueOf(lastLocation.getLongitude()));
            progressDialog.dismiss();
            // Whichever provider reports first ends the lookup for both, so each menu action
            // yields one fix.
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider)
        {

        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }


    /**
     * Holds the submitted form values and carries any failure message from doInBackground to
     * onPostExecute.
     */
    public class EditCameraTask extends AsyncTask<Void, Void, Boolean> {
        private String name, rtsp, lat, lng, error;

        EditCameraTask(String name, String rtsp, String lat, String lng) {
            this.name = name;
            this.rtsp = rtsp;
            this.lat = lat;
            this.lng = lng;
            // Empty means no failure so far; every failure path in doInBackground overwrites it.
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(!error.equals(""))
                return false;
            // try-with-resources closes the client after the request, including when an exception
            // is thrown.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
                JSONObject json = new JSONObject();
                String path = "cameras/update";
                String encodedUrl = host + path;
                System.out.println(encodedUrl);

                HttpPost request = new HttpPost(encodedUrl);

                // The body pairs the session credentials with the camera id and the edited values.
                // lat and lng go as JSON strings, such as "lat":"4.6".
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("id", _camera.getId());
                json.put("name", name);
                json.put("rtsp", rtsp);
                json.put("lat", lat);
                json.put("lng", lng);
                // Encoded as UTF-8 so names with accented characters reach the server intact.
                StringEntity entity = new StringEntity(json.toString(),"UTF-8");

                request.setEntity(entity);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(request);
                // Only HTTP 200 is parsed; any other status becomes the generic connection
                // message.
                if(response.getStatusLine().getStatusCode() == 200){
                    String responseJson = EntityUtils.toString(response.getEntity());
                    JSONObject jsonObject = new JSONObject(responseJson);
                    Iterator<?> keys = jsonObject.keys();
                    // Every top-level value is read with getString, so the map holds each response
                    // field as a string.
                    Map<String,String> result = new HashMap<String,String>();

                    while( keys.hasNext() ){
                        String key = (String)keys.next();
                        result.put(key,jsonObject.getString(key));
                    }
                    // Success requires status "OK". Otherwise the server's "error" field becomes
                    // the message shown to the user.
                    if(result.get("status").equals("OK"))
                        return true;
                    else
                        error = result.get("error");
                }else
                    error = "Error de conexión";
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Each caught exception leaves its message in error, and execution falls through
                // to return false.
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
            // Runs on the main thread. It resets the submit state before branching, so another
            // attempt is possible after a failure.
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
            editCameraTask = null;

            if (success) {
                Toast.makeText(getApplicationContext(), "Cámara actualizada!",
                        Toast.LENGTH_SHORT).show();
                //Refresh camera list
                CamerasActivity l = ((CSEDnet) getApplication()).camerasActivity;
                if (l != null) l.loadCameras();
                finish();
            } else {
                Toast.makeText(getApplicationContext(), error,
                        Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Does the same reset as onPostExecute when the task is cancelled, but shows no
            // message.
            editCameraTask = null;
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
        }
    }
}
