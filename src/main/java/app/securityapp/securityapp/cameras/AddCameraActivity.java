/*
 * Lets the user register a camera with a name, an RTSP address and latitude/longitude, then posts
 * it as JSON to the service's "cameras/add" endpoint for the subscription passed in by the
 * launching intent. The coordinates can be typed or filled in from the device location: the
 * location menu item shows a progress dialog and registers network and GPS listeners, and the
 * first fix fills both fields and unregisters every listener. Submitting validates the form and
 * runs one AddCameraTask at a time; its result comes back on the UI thread, where it closes the
 * screen and asks the cameras list to reload, or shows the server's error. The single
 * progressDialog field is shared by the location and save flows, and whichever path ends the work
 * dismisses it.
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

public class AddCameraActivity extends AppCompatActivity {

    /**
     * Supplies the stored user id and token, which are copied into usuario once in onCreate.
     */
    SessionManager session;

    /**
     * Non-null exactly while a save request is in flight; attemptSubmit uses it to ignore repeated
     * taps.
     */
    private AddCameraTask addCameraTask = null;

    private EditText name_txt;
    private EditText rtsp_txt;
    private TextView latitud_txt;
    private TextView longitud_txt;

    private ProgressDialog progressDialog;


    /**
     * Subscription the new camera is attached to, read from the launching intent and sent
     * unchanged in the request body.
     */
    private String suscription_id;
    private Button saveBtn;
    private User usuario = new User();
    /**
     * Base service URL from resources; "cameras/add" is appended with no separator, so the
     * resource value must already end with one.
     */
    private String host;

    /**
     * Minimum time between updates in milliseconds; with a distance of 0 metres every fix is
     * delivered.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 0;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    /**
     * Shared by both listeners: each listener constructor replaces it, so after the array below is
     * built it is the object created for the network provider, and every fix is copied into that
     * one instance.
     */
    private Location lastLocation = null;
    private LocationManager mLocationManager = null;

    /**
     * Index 0 is registered for GPS and index 1 for the network provider; stopLocationUpdates
     * removes both by walking this array.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_camera);

        Bundle extras = getIntent().getExtras();
        // The intent must carry extras; getExtras returns null otherwise and this call throws.
        suscription_id = extras.getString("suscription_id");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        name_txt = (EditText)findViewById(R.id.name);
        rtsp_txt = (EditText)findViewById(R.id.rtsp);
        latitud_txt = (EditText)findViewById(R.id.lat);
        longitud_txt = (EditText)findViewById(R.id.lng);

        saveBtn = (Button) findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        host = getString(R.string.service_url);

    }

    @Override
    protected void onDestroy() {
        stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflar menú; esto agrega elementos a la barra de acción si está presente.
        getMenuInflater().inflate(R.menu.menu_nodo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if(id == R.id.action_location){
            // No return here, so after starting the location request control still falls through
            // to the superclass handler.
            getLocation();
        }

        return super.onOptionsItemSelected(item);
    }

    private void getLocation() {
        // The dialog is shown before registering listeners because startLocationUpdates,
        // requestGPSPermission and the first location fix all dismiss it.
        showProgress(getResources().getString(R.string.loading));
        initializeLocationManager();
        startLocationUpdates();
    }

    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Registers the network listener first; a SecurityException means the permission is missing,
     * so it asks for it and skips the GPS registration, which would fail the same way. An absent
     * provider only logs and moves on. Afterwards, if neither provider is enabled no fix can
     * arrive, so the user is told to turn on location and the dialog is dismissed rather than left
     * spinning.
     */
    private void startLocationUpdates() {
        int finish = 1;
        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            requestGPSPermission();
            finish = 0;
        } catch (IllegalArgumentException ex) {
            Log.d("LOCATION", "network provider does not exist, " + ex.getMessage());
        }
        if(finish == 1) {
            try {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            } catch (SecurityException ex) {
                requestGPSPermission();
            } catch (IllegalArgumentException ex) {
                Log.d("LOCATION", "gps provider does not exist " + ex.getMessage());
            }
        }
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.activate_gps), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            progressDialog.dismiss();
        }else{
            Log.i("GPS", "Active");
        }
    }


    private void attemptSubmit() {
        // A save is already running; its onPostExecute or onCancelled clears the field and allows
        // the next attempt.
        if (addCameraTask != null) { return; }

        // Reset errors.
        name_txt.setError(null);
        rtsp_txt.setError(null);
        latitud_txt.setError(null);
        longitud_txt.setError(null);

        // Store values at the time of the submit attempt.
        String name = name_txt.getText().toString().trim();
        String rtsp = rtsp_txt.getText().toString().trim();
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
        // Check for a valid RTSP.
        else if(TextUtils.isEmpty(rtsp)){
            rtsp_txt.setError(getString(R.string.error_field_required));
            focusView = rtsp_txt;
            cancel = true;
        }
        // Check for a valid latitud
        else if (TextUtils.isEmpty(lat)) {
            latitud_txt.setError(getString(R.string.error_field_required));
            focusView = latitud_txt;
            cancel = true;
        } // Check for a valid longitud
        else if(TextUtils.isEmpty(lng)){
            longitud_txt.setError(getString(R.string.error_field_required));
            focusView = longitud_txt;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't submit and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // save the camera.
            saveBtn.setEnabled(false);
            showProgress(getResources().getString(R.string.saving));
            addCameraTask = new AddCameraTask(name, rtsp, lat, lng);
            addCameraTask.execute((Void) null);
        }
    }

    /**
     * Performs the HTTP POST off the UI thread and keeps any failure text in error for
     * onPostExecute to show.
     */
    public class AddCameraTask extends AsyncTask<Void, Void, Boolean> {

        private String name;
        private String rtsp;
        private String lat;
        private String lng;

        private String error;

        AddCameraTask(String name, String rtsp, String lat, String lng) {
            this.name = name;
            this.rtsp = rtsp;
            this.lat = lat;
            this.lng = lng;
            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // error is set to "" by the constructor and a task instance runs only once, so this
            // check passes on the first run.
            if(!this.error.equals("")) return false;

            // A fresh client is built per request and closed in the finally block on every path.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject aim = new JSONObject();

                String url = host + "cameras/add";
                System.out.println(url);
                HttpPost post = new HttpPost(url);

                // Body fields: credentials from the session, the subscription, and the four form
                // values.
                aim.put("user_id", usuario.getId());
                aim.put("token", usuario.getToken());
                aim.put("suscription_id", suscription_id);
                aim.put("name", name);
                aim.put("rtsp", rtsp);
                aim.put("lat", lat);
                aim.put("lng", lng);

                StringEntity entity = new StringEntity(aim.toString(), "UTF-8");
                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");


                HttpResponse response = httpClient.execute(post);
                // Only HTTP 200 is parsed; any other status becomes a generic connection error.
                if (response.getStatusLine().getStatusCode() == 200) {

                    String json = EntityUtils.toString(response.getEntity());

                    JSONObject obj = new JSONObject(json);

                    // Copies each top-level key as a string, so nested objects or numbers in the
                    // reply also end up as their text form; getString throws JSONException only
                    // for a null value.
                    Iterator<String> iter = obj.keys();

                    Map<String, Object> aims = new HashMap<>();

                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = obj.getString(key);
                        aims.put(key, value);
                    }

                    String status = (String) aims.get("status");

                    // The server signals success with status "OK"; otherwise its "error" value
                    // becomes the message shown to the user.
                    if(status.equals("OK")){
                        return true;
                    }
                    else {
                        this.error = (String) aims.get("error");
                        return false;
                    }
                } else {
                    this.error = "Error de conexión";
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } finally {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
            addCameraTask = null;

            if (success) {
                Toast.makeText(getApplicationContext(),"Cámara agregada!", Toast.LENGTH_SHORT).show();
                // The application object holds the cameras list screen when it exists; reloading
                // it lets the new camera appear there after this screen finishes.
                CSEDnet global = (CSEDnet) getApplication();
                if (global.camerasActivity != null) global.camerasActivity.loadCameras();
                finish();
            }
            else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            addCameraTask = null;
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
        }
    }

    /**
     * Builds a new dialog on each call and stores it in progressDialog, replacing the previous
     * reference. Because it cannot be cancelled by back or by touching outside, it goes away only
     * when code dismisses it.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(this,
                R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private class LocationListener implements android.location.LocationListener
    {

        /**
         * The provider name only labels the new Location; it does not pick which provider delivers
         * fixes.
         */
        public LocationListener(String provider){
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Writes the fix into the shared lastLocation, fills both coordinate fields, then
            // stops every listener, so a single fix from either provider ends the request.
            lastLocation.set(location);
            latitud_txt.setText(String.valueOf(lastLocation.getLatitude()));
            longitud_txt.setText(String.valueOf(lastLocation.getLongitude()));
            progressDialog.dismiss();
            stopLocationUpdates();
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Dismisses the loading dialog first since no fix will come until the user answers, then asks
     * for fine location only if it is not already granted.
     */
    private void requestGPSPermission(){
        progressDialog.dismiss();
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was cancelled; only a grant restarts the
            // listener registration.
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initializeLocationManager();
                    startLocationUpdates();
                }
                return;
            }
        }
    }

    /**
     * Para todos los proveedores registrados. Elimínalos
     */
    private void stopLocationUpdates() {
        // Does nothing if location was never requested; a failure removing one listener is logged
        // and the loop still tries the other.
        if (mLocationManager != null) {
            for (int i = 0; i<mLocationListeners.length; i++) {
                try {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i("LOCATION", "fail to remove location listeners, ignore", ex);
                }
            }
        }
    }
}
