/*
 * Screen for adding a node: onCreate reads suscription_id from the intent and the session's user
 * id and token, then wires the save button to attemptSubmit. The location menu item opens a
 * progress dialog and registers network and GPS listeners; the first fix fills the latitude and
 * longitude fields, closes the dialog and stops updates. attemptSubmit validates seven fields and
 * starts AddNodoTask, which posts them as JSON to host + "nodos/add" off the UI thread.
 * onPostExecute reports the result and, on success, reloads two fragments held by the application
 * and closes the screen. The addNodoTask field blocks overlapping submissions, and both flows
 * share progressDialog.
 */
package app.securityapp.securityapp.network;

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

public class AddNodoActivity extends AppCompatActivity {

    private EditText name_txt;
    private EditText contact_txt;
    private EditText phone_txt;
    private EditText mobile_txt;
    private EditText address_txt;
    private Button saveBtn;

    /**
     * Non-null while a submission runs; attemptSubmit returns early while it is set, and
     * onPostExecute and onCancelled reset it to null.
     */
    private AddNodoTask addNodoTask = null;
    /**
     * Declared as TextView but assigned the EditText views for lat and lng in onCreate, so the
     * user can type coordinates or let a location fix fill them.
     */
    private TextView latitud_txt;
    private TextView longitud_txt;
    /**
     * Base URL from R.string.service_url; the task appends "nodos/add" with no separator, so the
     * resource needs its trailing slash.
     */
    private String host;
    private String suscription_id;
    /**
     * Replaced on every showProgress call; the location, permission and task callbacks all dismiss
     * whichever dialog it holds at that moment.
     */
    private ProgressDialog progressDialog;

    SessionManager session;
    private User usuario = new User();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_nodo);
        // getExtras() is used without a null check, so the launching intent must carry extras that
        // include suscription_id.
        suscription_id = getIntent().getExtras().getString("suscription_id");

        setTitle("Agregar Nodo");

        session = new SessionManager(getApplicationContext());
        // Only id and token are taken from the session; both go into the body of every node
        // request.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        name_txt = (EditText) findViewById(R.id.name);
        contact_txt = (EditText) findViewById(R.id.contact);
        phone_txt = (EditText) findViewById(R.id.phone);
        mobile_txt = (EditText) findViewById(R.id.mobile);
        address_txt = (EditText) findViewById(R.id.address);
        latitud_txt = (EditText) findViewById(R.id.lat);
        longitud_txt = (EditText) findViewById(R.id.lng);

        saveBtn = (Button) findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSubmit();
            }
        });
        host = getString(R.string.service_url);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_nodo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The home/up action closes the screen without saving anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_location) {
            // Starts a one-shot location lookup, then falls through to the superclass handler.
            getLocation();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loading dialog before listeners are registered; a location fix, a permission
     * request or the no-provider check later closes it.
     */
    private void getLocation(){

        showProgress(getResources().getString(R.string.loading));

        initializeLocationManager();
        startLocationUpdates();
    }

    /********************************************   Location logic ******************************************************/

    private Location lastLocation = null;

    private LocationManager mLocationManager = null;

    /**
     * Updates come at most every 1000 ms with a minimum distance of 0, so a repeat fix with no
     * movement still reaches onLocationChanged.
     */
    private static final int LOCATION_INTERVAL = 1000; //1 s
    private static final float LOCATION_DISTANCE = 0;

    /**
     * Both instances write the shared activity-level lastLocation: each constructor replaces it
     * with an empty Location for its provider, so after the array is built it carries the network
     * provider, the last one constructed.
     */
    private class LocationListener implements android.location.LocationListener
    {

        public LocationListener(String provider)
        {
            lastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location)
        {

            // Copies the fix into lastLocation, then writes its coordinates into the two fields as
            // decimal strings via String.valueOf.
            lastLocation.set(location);

            latitud_txt.setText(String.valueOf(lastLocation.getLatitude()));
            longitud_txt.setText(String.valueOf(lastLocation.getLongitude()));

            // The first fix from either provider ends the lookup: the dialog closes and both
            // listeners are removed.
            progressDialog.dismiss();
            stopLocationUpdates();

        }

        /**
         * Provider changes are ignored here; the case where both providers are off is handled only
         * by the check at the end of startLocationUpdates.
         */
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
     * Fetches the system LocationManager on first use; later calls reuse the stored instance.
     */
    private void initializeLocationManager()
    {

        if (mLocationManager == null)
        {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    /**
     * Index 0 listens to GPS and index 1 to the network provider; startLocationUpdates depends on
     * this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    private void startLocationUpdates(){

        // Records whether the network request passed the permission check: a SecurityException
        // clears it and skips the GPS request, while a missing network provider
        // (IllegalArgumentException) leaves it true so GPS is still tried.
        boolean exists_network_provider=true;

        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (java.lang.SecurityException ex) {
            // Without location permission the request throws; requestGPSPermission closes the
            // dialog and asks the user, and onRequestPermissionsResult restarts this method if the
            // permission is granted.
            requestGPSPermission();
            exists_network_provider = false;
        } catch (IllegalArgumentException ex) {
            Log.d("LOCATION","network provider does not exist, " + ex.getMessage());
        }
        if(exists_network_provider)
        try {
            mLocationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (java.lang.SecurityException ex) {
            requestGPSPermission();
        } catch (IllegalArgumentException ex) {
            Log.d("LOCATION","gps provider does not exist " + ex.getMessage());
        }

        // With neither provider enabled no fix can arrive, so the dialog is closed here and a
        // snackbar asks the user to enable location; otherwise the dialog stays open until
        // onLocationChanged.
        if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.activate_gps), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

            progressDialog.dismiss();
        }else{
            Log.i("GPS","Active");
        }
    }

    @Override
    protected void onDestroy() {
        // Removes both listeners before destruction so the location service stops calling back
        // into a finished activity.
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Does nothing if the manager was never created; a failure removing one listener is logged and
     * the loop still tries the other.
     */
    private void stopLocationUpdates()
    {
        if(mLocationManager != null){
            for (int i = 0; i < mLocationListeners.length; i++)
            {
                try
                {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                }
                catch (Exception ex)
                {
                    Log.i("LOCATION","fail to remove location listeners, ignore", ex);
                }
            }
        }
    }

    /**
     * Validates the node form. If a field is empty, the error is shown on it
     * and nothing is sent; otherwise the new node is submitted.
     */
    private void attemptSubmit() {
        // Only one submission at a time: while a task runs, further clicks do nothing.
        if (addNodoTask != null) {
            return;
        }

        // Reset errors.
        name_txt.setError(null);
        contact_txt.setError(null);
        phone_txt.setError(null);
        mobile_txt.setError(null);
        address_txt.setError(null);
        latitud_txt.setError(null);
        longitud_txt.setError(null);

        // Store values at the time of the submit attempt.
        String name = name_txt.getText().toString().trim();
        // Each value is trimmed, so a field holding only spaces counts as empty in the checks
        // below.
        String contact = contact_txt.getText().toString().trim();
        String phone = phone_txt.getText().toString().trim();
        String mobile = mobile_txt.getText().toString().trim();
        String address = address_txt.getText().toString().trim();
        String latitud = latitud_txt.getText().toString().trim();
        String longitud = longitud_txt.getText().toString().trim();

        // Checks stop at the first empty field in form order (name, contact, phone, mobile,
        // address, lat, lng), so one error shows per attempt; with phone and address both empty,
        // only phone is marked.
        boolean cancel = false;
        View focusView = null;


        if (TextUtils.isEmpty(name)) {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }
        else if(TextUtils.isEmpty(contact)){
            contact_txt.setError(getString(R.string.error_field_required));
            focusView = contact_txt;
            cancel = true;
        }
        else if(TextUtils.isEmpty(phone)){
            phone_txt.setError(getString(R.string.error_field_required));
            focusView = phone_txt;
            cancel = true;
        }
        else if(TextUtils.isEmpty(mobile)){
            mobile_txt.setError(getString(R.string.error_field_required));
            focusView = mobile_txt;
            cancel = true;
        }
        else if(TextUtils.isEmpty(address)){
            address_txt.setError(getString(R.string.error_field_required));
            focusView = address_txt;
            cancel = true;
        }
        else if(TextUtils.isEmpty(latitud)){
            latitud_txt.setError(getString(R.string.error_field_required));
            focusView = latitud_txt;
            cancel = true;
        }
        else if(TextUtils.isEmpty(longitud)){
            longitud_txt.setError(getString(R.string.error_field_required));
            focusView = longitud_txt;
            cancel = true;
        }

        if (cancel) {
            // Every branch that sets cancel also sets focusView, so it is non-null here.
            focusView.requestFocus();
        } else{
            // The button is disabled and the saving dialog shown before the task starts;
            // onPostExecute and onCancelled undo both.
            saveBtn.setEnabled(false);
            showProgress(getResources().getString(R.string.saving));
            addNodoTask = new AddNodoTask(name, contact, phone, mobile, address, latitud, longitud);
            addNodoTask.execute((Void) null);
        }

    }

    /**
     * Carries a snapshot of the validated form values into a background POST; doInBackground
     * returns true only for a 200 response whose status is "OK", and otherwise leaves a message in
     * error for onPostExecute to show.
     */
    public class AddNodoTask extends AsyncTask<Void, Void, Boolean> {

        private String name = "";
        private String contact = "";
        private String phone = "";
        private String mobile = "";
        private String address = "";
        private String lat = "";
        private String lng = "";

        private String error;

        AddNodoTask(String name, String contact, String phone, String mobile, String address, String lat, String lng) {
            this.name = name;
            this.contact = contact;
            this.phone = phone;
            this.mobile = mobile;
            this.address = address;
            this.lat = lat;
            this.lng = lng;

            // An empty error means no failure so far; each failure path in doInBackground
            // overwrites it.
            this.error = "";

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            if(!this.error.equals(""))
                return false;


            // A new client per request; the finally block closes it on every path, including the
            // early returns inside the try.
            CloseableHttpClient httpclient = HttpClientBuilder.create().build();
            try{
                JSONObject params_send = new JSONObject();
                String url = host+"nodos/add";
                System.out.println(url);
                HttpPost post = new HttpPost(url);

                // The session's id and token travel in the JSON body with the form values; lat and
                // lng are sent as the strings in the fields, not as numbers.
                params_send.put("user_id",usuario.getId());
                params_send.put("token",usuario.getToken());
                params_send.put("suscription_id", suscription_id);
                params_send.put("name",name);
                params_send.put("contact",contact);
                params_send.put("phone",phone);
                params_send.put("mobile",mobile);
                params_send.put("address",address);
                params_send.put("lat",lat);
                params_send.put("lng",lng);

                // The JSON text is encoded as UTF-8 so accented characters typed into the form
                // reach the server intact.
                StringEntity se = new StringEntity( params_send.toString(), "UTF-8");

                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(post);

                int responseCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 counts as a connection error; the body is consumed
                // first so the connection can be released.
                if(responseCode != 200){
                    EntityUtils.consume(response.getEntity());
                    error = "Error de conexión";
                    return false;
                }else{
                    String respStr = EntityUtils.toString(response.getEntity());
                    JSONObject jsonRoot = new JSONObject(respStr);
                    // Each top-level value is read with getString, which turns numbers, booleans
                    // and nested JSON into their text form before they go into the map.
                    Iterator<String> keysIterator = jsonRoot.keys();
                    Map<String,String> keyArray = new HashMap<>();

                    while (keysIterator.hasNext())
                    {
                        String keyStr = keysIterator.next();
                        String keyvalue = jsonRoot.getString(keyStr);
                        keyArray.put(keyStr, keyvalue);
                    }

                    // Success means status equals "OK"; any other value makes the server's error
                    // entry the message shown to the user.
                    if(keyArray.get("status").equals("OK")){
                        return true;
                    }else{
                        error = keyArray.get("error");
                        return false;
                    }

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Each caught exception stores its message as the user-facing error and then
                // reaches the final return false.
                error = e.getMessage();
            }catch (ClientProtocolException e){
                e.printStackTrace();
                error = e.getMessage();
            }catch (IOException e){
                e.printStackTrace();
                error = e.getMessage();
            }catch (JSONException e){
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                try {
                    httpclient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached only after one of the exceptions above was caught.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Runs on the UI thread: closes the dialog, re-enables the button and clears the task
            // guard before reporting, so a failed save can be retried.
            progressDialog.dismiss();
            saveBtn.setEnabled(true);

            addNodoTask = null;
            if (success) {

                // On success the node lists in both fragments held by the CSEDnet application
                // reload before this screen closes.
                Toast.makeText(getApplicationContext(), "Nodo agregado!", Toast.LENGTH_SHORT ).show();
                ((CSEDnet) getApplication()).nodosFragment.loadNodos();
                ((CSEDnet) getApplication()).geoFragment.loadNodos();
                finish();
            } else {
                // Shows whatever message doInBackground left in error.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT ).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the same UI state as onPostExecute but shows no message.
            addNodoTask = null;
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
        }
    }

    // Mostrar progreso
    public void showProgress(String text){
        // Each call builds a fresh dialog and keeps only the newest reference; back presses and
        // outside taps cannot close it, so every flow that opens it must dismiss it itself.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        // A transparent window background leaves only the dialog's own styled content visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /******************************* Permissions ***********************/

    private final static int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    private void requestGPSPermission() {
        // Closes the loading dialog first, since the lookup cannot continue without permission,
        // then requests fine location only if it is not already granted.
        progressDialog.dismiss();

        if (ContextCompat.checkSelfPermission(AddNodoActivity.this,
                Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                    AddNodoActivity.this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION
            );
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the fine-location request code is handled; a grant restarts listening without
            // calling showProgress, so no loading dialog is shown the second time, and a denial or
            // empty result does nothing.
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    initializeLocationManager();
                    startLocationUpdates();

                }
                return;
            }
        }
    }

}
