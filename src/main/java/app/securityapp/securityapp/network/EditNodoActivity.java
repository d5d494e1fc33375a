/*
 * Lets the user edit the nodo held in the application object and send the changes to the service.
 * onCreate fills the form from csednet.currentNodo. The location menu item fills latitude and
 * longitude from the first fix that either the network or the GPS provider reports. The save
 * button checks the fields and posts them as JSON to the service's nodos/update endpoint on a
 * background task. Both flows share one progress dialog: showProgress creates it, and the
 * location, permission and task callbacks dismiss it. While updateNodoTask is non-null no second
 * save can start.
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

public class EditNodoActivity extends AppCompatActivity
{
    /**
     * Application object that carries the nodo being edited and the two fragments reloaded after a
     * successful save.
     */
    private CSEDnet csednet;

    /**
     * Read from the launching intent's extras in onCreate; getExtras() must be non-null or
     * onCreate throws.
     */
    private String suscription_id;

    private Button saveBtn;

    private EditText name_txt;
    private EditText contact_txt;
    private EditText phone_txt;
    private EditText mobile_txt;
    private EditText address_txt;
    private TextView latitud_txt;
    private TextView longitud_txt;

    SessionManager session;

    /**
     * Only id and token are set, from the session; both go into every update request.
     */
    private User usuario = new User();
    private String host;

    /**
     * Non-null only while a save is running; attemptSubmit returns early while it is set, and both
     * task callbacks clear it.
     */
    private UpdateNodoTask updateNodoTask = null;

    /**
     * Replaced on each showProgress call, so dismiss calls reach only the most recent dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Each listener's constructor overwrites this, so after field setup it holds the Location made
     * for the second listener, "network"; a fix from either provider is copied into it.
     */
    private Location lastLocation = null;
    /**
     * Index 0 serves the GPS provider and index 1 the network provider; startLocationUpdates and
     * stopLocationUpdates rely on this order.
     */
    LocationListener[] mLocationListeners = new LocationListener[] {
            new LocationListener("gps"),
            new LocationListener("network")
    };
    private LocationManager mLocationManager = null;

    /**
     * Passed to requestLocationUpdates as the minimum time between updates in milliseconds; a
     * distance of 0 means updates do not wait for movement.
     */
    private final static int LOCATION_INTERVAL = 1000;
    private final static float LOCATION_DISTANCE = 0;
    /**
     * Request code that onRequestPermissionsResult matches to restart location updates.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_nodo);

        Bundle bundle = getIntent().getExtras();
        suscription_id = bundle.getString("suscription_id");

        setTitle("Editar Nodo");

        csednet = (CSEDnet) getApplication();

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        name_txt = findViewById(R.id.name);
        contact_txt = findViewById(R.id.contact);
        phone_txt = findViewById(R.id.phone);
        mobile_txt = findViewById(R.id.mobile);
        address_txt = findViewById(R.id.address);
        latitud_txt = findViewById(R.id.lat);
        longitud_txt = findViewById(R.id.lng);

        saveBtn = findViewById(R.id.save);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        host = getString(R.string.service_url);

        // Coordinates are shown with String.valueOf, so a latitude of 19.5 appears as "19.5" and
        // is later sent as that same string.
        name_txt.setText(csednet.currentNodo.getName());
        contact_txt.setText(csednet.currentNodo.getContact());
        phone_txt.setText(csednet.currentNodo.getPhone());
        mobile_txt.setText(csednet.currentNodo.getMobile());
        address_txt.setText(csednet.currentNodo.getAddress());
        latitud_txt.setText(String.valueOf(csednet.currentNodo.getLat()));
        longitud_txt.setText(String.valueOf(csednet.currentNodo.getLng()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nodo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // For the home item the screen closes and the event is consumed; the location item starts
        // a lookup but still falls through to the superclass call.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        else if(id == R.id.action_location)
        {
            getLocation();
        }

        return super.onOptionsItemSelected(item);
    }

    private void getLocation()
    {
        // The dialog stays up until a fix arrives, both providers turn out disabled, or the
        // permission path dismisses it.
        showProgress(getResources().getString(R.string.loading));

        initializeLocationManager();
        startLocationUpdates();
    }

    private void initializeLocationManager()
    {
        // Created once and reused, so repeated lookups and the permission callback share the same
        // manager.
        if (mLocationManager == null)
        {
            mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private void startLocationUpdates()
    {
        // GPS updates are skipped only when the location permission is missing
        boolean isGPS = true;

        try
        {
            // The network provider is registered first; a SecurityException here means the
            // permission is missing, and the GPS registration below is then skipped because it
            // would fail the same way.
            mLocationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        }
        catch (java.lang.SecurityException ex)
        {
            requestGPSPermission();
            isGPS = false;
        }
        catch (IllegalArgumentException ex)
        {
            // A missing provider is only logged, and the GPS attempt still runs.
            Log.d("LOCATION", "network provider does not exist, " + ex.getMessage());
        }
        try
        {
            if(isGPS)
            {
                mLocationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                        mLocationListeners[0]);
            }
        }
        catch (java.lang.SecurityException ex)
        {
            requestGPSPermission();
        }
        catch (IllegalArgumentException ex)
        {
            Log.d("LOCATION", "gps provider does not exist " + ex.getMessage());
        }

        // If neither provider is enabled no fix will come, so the user is asked to turn on
        // location and the dialog is closed instead of spinning.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            Snackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.activate_gps), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

            progressDialog.dismiss();
        }
        else
        {
            Log.i("GPS", "Active");
        }
    }

    /**
     * One instance per provider; both write into the shared lastLocation and the form fields.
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
            // Copies the fix into lastLocation rather than keeping a reference to the provider's
            // object.
            lastLocation.set(location);

            latitud_txt.setText(String.valueOf(lastLocation.getLatitude()));
            longitud_txt.setText(String.valueOf(lastLocation.getLongitude()));

            // The first fix from either provider ends the lookup: the dialog closes and both
            // listeners are removed, so later fixes do not change the fields.
            progressDialog.dismiss();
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
     * Validates the form and, if every field is filled, starts the background save; the Save
     * button is its only caller.
     */
    private void attemptSubmit()
    {
        // Ignores taps while a save is in flight; the task callbacks clear the field again.
        if (updateNodoTask != null)
        {
            return;
        }

        // Clears errors left by an earlier attempt before checking again.
        name_txt.setError(null);
        contact_txt.setError(null);
        phone_txt.setError(null);
        mobile_txt.setError(null);
        address_txt.setError(null);
        latitud_txt.setError(null);
        longitud_txt.setError(null);

        // Values are trimmed, so a field with only spaces counts as empty and the server receives
        // trimmed text.
        String name = name_txt.getText().toString().trim();
        String contact = contact_txt.getText().toString().trim();
        String phone = phone_txt.getText().toString().trim();
        String mobile = mobile_txt.getText().toString().trim();
        String address = address_txt.getText().toString().trim();
        String lat = latitud_txt.getText().toString().trim();
        String lng = longitud_txt.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // The else-if chain stops at the first empty field in form order, so only one error is
        // shown per attempt; for example, with both phone and address empty, only phone is
        // flagged.
        if (TextUtils.isEmpty(name))
        {
            name_txt.setError(getString(R.string.error_field_required));
            focusView = name_txt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(contact))
        {
            contact_txt.setError(getString(R.string.error_field_required));
            focusView = contact_txt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(phone))
        {
            phone_txt.setError(getString(R.string.error_field_required));
            focusView = phone_txt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(mobile))
        {
            mobile_txt.setError(getString(R.string.error_field_required));
            focusView = mobile_txt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(address))
        {
            address_txt.setError(getString(R.string.error_field_required));
            focusView = address_txt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(lat))
        {
            latitud_txt.setError(getString(R.string.error_field_required));
            focusView = latitud_txt;
            cancel = true;
        }
        else if (TextUtils.isEmpty(lng))
        {
            longitud_txt.setError(getString(R.string.error_field_required));
            focusView = longitud_txt;
            cancel = true;
        }

        if (cancel)
        {
            // focusView is always set whenever cancel is true, so this moves the cursor to the
            // flagged field.
            focusView.requestFocus();
        }
        else
        {
            // The button is disabled along with the reference guard, and onPostExecute or
            // onCancelled enables it again.
            saveBtn.setEnabled(false);

            showProgress(getResources().getString(R.string.updating));

            updateNodoTask = new UpdateNodoTask(name, contact, phone, mobile, address, lat, lng);
            updateNodoTask.execute((Void) null);
        }
    }

    /**
     * Carries the trimmed form values into the background thread; it reads host, usuario and
     * csednet.currentNodo from the enclosing activity.
     */
    public class UpdateNodoTask extends AsyncTask<Void, Void, Boolean>
    {
        private String name;
        private String contact;
        private String phone;
        private String mobile;
        private String address;
        private String lat;
        private String lng;
        /**
         * Filled with a message by doInBackground on any failure and shown as a toast by
         * onPostExecute.
         */
        private String error;

        UpdateNodoTask(String name, String contact, String phone, String mobile, String address, String lat, String lng)
        {
            this.name = name;
            this.contact = contact;
            this.phone = phone;
            this.mobile = mobile;
            this.address = address;
            this.lat = lat;
            this.lng = lng;

            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            if(!error.equals(""))
                return false;

            // A new client per request, closed in the finally block whatever path the request
            // takes.
            CloseableHttpClient client = HttpClientBuilder.create().build();
            try
            {
                JSONObject json = new JSONObject();
                String url = host + "nodos/update";
                System.out.println(url);
                HttpPost post = new HttpPost(url);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());

                // The nodo id comes from the application's currentNodo, the same object the form
                // was filled from.
                json.put("nodo_id", csednet.currentNodo.getId());

                json.put("name", name);
                json.put("contact", contact);
                json.put("phone", phone);
                json.put("mobile", mobile);
                json.put("address", address);
                // Latitude and longitude are sent as the strings typed or filled in, not as
                // numbers.
                json.put("lat", lat);
                json.put("lng", lng);

                StringEntity entity = new StringEntity(json.toString(), "UTF-8");

                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = client.execute(post);
                // Only HTTP 200 is parsed; any other status becomes a generic connection error
                // message.
                if(response.getStatusLine().getStatusCode() == 200)
                {
                    String responseString = EntityUtils.toString(response.getEntity());
                    JSONObject jsonResponse = new JSONObject(responseString);
                    Iterator iteratorObj = jsonResponse.keys();

                    Map map = new HashMap();

                    // Every top-level key is copied as a string, so nested values become their
                    // JSON text.
                    while (iteratorObj.hasNext())
                    {
                        String key = (String) iteratorObj.next();
                        map.put(key, jsonResponse.getString(key));
                    }

                    // Success needs a "status" key equal to "OK"; otherwise the server's "error"
                    // value becomes the message.
                    if(map.get("status").equals("OK"))
                    {
                        return true;
                    }
                    else
                    {
                        error = (String)map.get("error");
                    }
                }
                else
                {
                    error = "Error de conexi\u00f3n";
                }
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                error = e.getMessage();
            }
            catch (ClientProtocolException e)
            {
                e.printStackTrace();
                error = e.getMessage();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                error = e.getMessage();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                error = e.getMessage();
            }
            finally
            {
                try
                {
                    client.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // Reached after any failure branch, with error already set.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success)
        {
            // Runs on the UI thread, so it can touch views; the reset comes first so the form is
            // usable again whatever the outcome.
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
            updateNodoTask = null;

            if (success)
            {
                Toast.makeText(getApplicationContext(),
                        "Nodo actualizado!", Toast.LENGTH_SHORT)
                        .show();

                CSEDnet csednet = (CSEDnet) getApplication();
                // Both fragments held by the application reload their nodo lists so they show the
                // edited values once this screen closes.
                csednet.nodosFragment.loadNodos();
                csednet.geoFragment.loadNodos();

                finish();
            }
            else
            {
                // Shows the message set in doInBackground: the server's error, the connection
                // message, or an exception message.
                Toast.makeText(getApplicationContext(),
                        error, Toast.LENGTH_SHORT)
                        .show();
            }
        }

        /**
         * Does the same reset as onPostExecute but shows no toast.
         */
        @Override
        protected void onCancelled()
        {
            updateNodoTask = null;
            progressDialog.dismiss();
            saveBtn.setEnabled(true);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Removes listeners so no fix arrives after the activity and its views are gone.
        stopLocationUpdates();
        super.onDestroy();
    }

    /**
     * Removes both listeners and logs any failure, so a listener that was never registered does
     * not stop the loop.
     */
    private void stopLocationUpdates()
    {
        // The manager is still null if no lookup was ever started, and then there is nothing to
        // remove.
        if (mLocationManager != null)
        {
            for(int i = 0; i < mLocationListeners.length; i++)
            {
                try
                {
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                }
                catch (Exception ex)
                {
                    Log.i("LOCATION", "fail to remove location listeners, ignore", ex);
                }
            }
        }
    }

    /**
     * Builds a fresh non-cancelable indeterminate dialog each time; a tap outside cannot close it,
     * so it stays until code dismisses it.
     */
    public void showProgress(String mensaje)
    {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(mensaje);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void requestGPSPermission()
    {
        // Closes the lookup dialog, since the lookup cannot go on until the permission is granted.
        progressDialog.dismiss();

        // Asks only when fine location is not yet granted; the answer arrives in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
            {
                // A grant restarts the lookup without a new progress dialog; an empty result or a
                // denial does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    initializeLocationManager();
                    startLocationUpdates();
                }
            }
        }
    }
}
