/*
 * Shows one device's recorded track for a chosen day on a Mapbox map and lets the user scrub along
 * it with a seek bar. onCreate sets the date to today and asks for the map. onMapReady loads the
 * style and, once location permission is granted, runs initMap, which starts the location engine
 * and queues the camera and loading runnables. loadTracking shows a progress dialog and runs
 * LoadTrackingTask, which posts the user, device and date to the server and hands the parsed
 * points to fillMap. fillMap draws the line, places a single marker and fills actividad, which the
 * seek bar indexes; setDate restarts the same load for another day.
 */
package app.securityapp.securityapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.dialogs.DatePickerFragment;
import app.securityapp.securityapp.model.Loc;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements OnMapReadyCallback to receive the map and PermissionsListener so the Mapbox
 * PermissionsManager can report the permission outcome back through onPermissionResult.
 */
public class TrackingActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

    // Variables needed to initialize a location engine
    private LocationEngine locationEngine;
    /**
     * The engine is asked for a fix every second but may deliver one as often as every 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    /**
     * The callback holds the activity only through a weak reference, so the engine registration
     * does not by itself keep the activity reachable.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);

    private CSEDnet csednet;
    SessionManager session;
    private User usuario;
    /**
     * Base address from resources; LoadTrackingTask appends "devices/history" to it directly, with
     * no separator added in between.
     */
    private String host;

    /**
     * Selected day in yyyy-MM-dd form; it is sent as "fecha" with every history request and handed
     * to the date picker as its starting value.
     */
    private String fecha_txt;

    /**
     * Created with the activity on the main thread, so every runnable posted here runs on the UI
     * thread; onDestroy drops all pending posts.
     */
    private Handler handler = new Handler();

    private ProgressDialog progressDialog;

    private SeekBar seekBar;
    private Button fechaBtn;

    private MapboxMap mapboxMap = null;

    private MapView mapView;

    private Polyline mMutablePolyline;
    private LoadTrackingTask loadTrackingTask;
    /**
     * The one marker for the whole track, created by fillMap at the first kept point and then
     * moved by the seek bar.
     */
    private Marker marker = null;

    /**
     * Written by the location callback; runnableCam keeps polling until this is set.
     */
    private Point currentLocation = null;

    private PermissionsManager permissionsManager;
    /**
     * Points kept by fillMap, in server order; seek bar position k shows actividad.get(k).
     */
    private ArrayList<Loc> actividad = new ArrayList<>();

    /**
     * Re-posts itself every second until location permission is granted, then waits for the style
     * before starting the engine and the location component. Loading is queued at 100 ms and the
     * camera move at 500 ms; both also move the camera, so whichever runs later sets the final
     * view.
     */
    Runnable initMap = new Runnable() {
        @Override
        public void run() {
            if(PermissionsManager.areLocationPermissionsGranted(TrackingActivity.this)){
                mapboxMap.getStyle(new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull final Style style) {
                        initializeLocationEngine();

                        enableLocationComponent(style);

                        handler.postDelayed(runnableCam,500);
                        handler.postDelayed(loadTracking, 100);
                    }
                });
            }else{
                handler.postDelayed(initMap, 1000);
            }
        }
    };

    /**
     * Checks every 500 ms for the first fix, animates to it once and then stops re-posting itself.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if(currentLocation != null){
                setCameraPosition(currentLocation);
            }else{
                handler.postDelayed(runnableCam, 500);
            }
        }
    };

    /**
     * Waits until onMapReady has stored the map, retrying every 100 ms, because fillMap draws on
     * it when the task finishes.
     */
    private Runnable loadTracking = new Runnable() {
        @Override
        public void run() {
            if (mapboxMap != null) {
                // Iniciar Progress Dialog
                showProgress("Cargando...");

                loadTrackingTask = new LoadTrackingTask();
                loadTrackingTask.execute((Void) null);
            } else {
                // Reintentar hasta que el mapa esté listo
                handler.postDelayed(loadTracking, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mapbox must be set up with the access token before setContentView inflates the MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));

        setContentView(R.layout.activity_tracking);

        // The application object carries currentDevice, whose id is sent to the server and whose
        // type picks the marker icon.
        csednet = (CSEDnet) getApplication();

        // SessionManager
        session = new SessionManager(getApplicationContext());
        // Only the stored id and token are copied into usuario; both are sent with each history
        // request.
        HashMap<String, String> user = session.getUserDetails();
        usuario = new User();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);

        setTitle("Historial de rastreo");

        // BOTONES

        fechaBtn = (Button) findViewById(R.id.fecha);
        Date fechaActual = new Date();
        // Locale.US keeps the digits in the plain format the server receives, whatever the device
        // locale is.
        SimpleDateFormat formateador = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fecha_txt = formateador.format(fechaActual);
        fechaBtn.setText(fecha_txt);

        // Opens the date picker with the current date and a "tracking" tag; setDate is the entry
        // point that updates the button and reloads the track for a new day.
        fechaBtn.setOnClickListener(view -> {
            DialogFragment newFragment = new DatePickerFragment();
            Bundle args = new Bundle();

            args.putString("fecha", fecha_txt);
            args.putString("activity", "tracking");
            newFragment.setArguments(args);

            newFragment.show(getSupportFragmentManager(), "datePicker");
        });

        seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers the last position so onStopTrackingTouch can open the info window where
            // the user let go.
            int progressChangedValue = 0;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progressChangedValue = progress;
                if(actividad.size() > 0) {
                    // The red channel falls from 255 to 0 as progress rises while green stays 255,
                    // so the bar shifts from yellow to green. With 40 points and progress 10:
                    // 10*255/40 = 63 by integer division, giving rgb(192,255,0). The size check
                    // avoids dividing by zero before any track is loaded.
                    int increment = 255 - (progress * 255 / actividad.size());
                    setProgressBarColor(seekBar, Color.rgb(increment,255,0));
                }

                // Runs for every change, including the reset to 0 inside fillMap, so the marker
                // follows the thumb while it is dragged.
                showMarker(progressChangedValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showInfoWindow(progressChangedValue);
            }
        });

        // The MapView needs every lifecycle call forwarded, starting with onCreate and the saved
        // state; the overrides below pass on the rest.
        mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // The style loads asynchronously, so the permission check and initMap wait inside its
        // callback. Without permission, PermissionsManager asks the user, and the answer returns
        // through onRequestPermissionsResult and onPermissionResult.
        mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"),
                style -> {
                    if(PermissionsManager.areLocationPermissionsGranted(this)){
                        handler.postDelayed(initMap, 100);
                    }else {
                        permissionsManager = new PermissionsManager(this);
                        permissionsManager.requestLocationPermissions(this);
                    }
                });
    }

    private void initializeLocationEngine() {
        // The same callback receives both the ongoing updates and the one-off last known location,
        // which can give a fix before the first regular update.
        locationEngine = LocationEngineProvider.getBestLocationEngine(this);

        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    private void enableLocationComponent(Style style) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();

        // The component must be activated with the loaded style before it is enabled and its modes
        // are set; TRACKING keeps the camera on the user and COMPASS draws the heading.
        locationComponent.activateLocationComponent(this, style);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setCameraMode(CameraMode.TRACKING);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    private void setCameraPosition(Point location) {
        // Zoom 17 is closer than the 15 that fillMap uses for the start of the track.
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Expects the seek bar's progress drawable to be a LayerDrawable whose progressshape layer is
     * a ClipDrawable; SRC_IN tints only the filled part of the bar.
     */
    public void setProgressBarColor(SeekBar seakBar,int newColor) {
        LayerDrawable layerDrawable = (LayerDrawable) seakBar.getProgressDrawable();
        Drawable progress = layerDrawable.findDrawableByLayerId(R.id.progressshape);
        ((ClipDrawable)progress).setColorFilter(newColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * The button label and fecha_txt change before the load is posted, because LoadTrackingTask
     * reads fecha_txt when it builds the request.
     */
    public void setDate(String fecha){
        fechaBtn.setText(fecha);
        fecha_txt = fecha;
        handler.postDelayed(loadTracking, 10);
    }

    public void showProgress(String message) {
        // A new dialog is built on each call and the field keeps only the latest, which
        // onPostExecute or onCancelled dismisses. It cannot be cancelled, so it stays up until the
        // task ends.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        // locationEngine stays null until initMap has run, so these checks skip the engine when
        // the activity resumes, pauses or stops before then.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Updates stop on pause and restart in onResume, so no fixes arrive while the screen is
        // hidden.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing every pending post stops the polling runnables (initMap, runnableCam,
        // loadTracking) from touching the map after it is destroyed.
        handler.removeCallbacksAndMessages(null);
        mapView.onDestroy();

        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Location results go to the permissions manager, which answers through onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The manager exists only if onMapReady had to ask for permission.
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // Permissions were granted.
        if (granted) {
            // On grant, the same initMap path as in onMapReady starts after 500 ms; on denial only
            // a toast appears and no location or history is loaded.
            handler.postDelayed(initMap, 500);

            // Permissions were not granted.
        } else {
            Toast.makeText(this, getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
        }
    }

    /***
     * Dibuja la linea del tracking
     * @param lista
     */
    public void fillMap(ArrayList<Loc> lista){
        if(mapboxMap != null){
            // Each call is a full redraw: existing annotations, the kept points and the seek bar
            // position are cleared before the new list is read.
            mapboxMap.clear();
            actividad.clear();
            seekBar.setProgress(0);
            int i = 0;
            List<LatLng> mMutableLatLngs = new ArrayList<>();

            for(Loc position : lista){
                double lat = position.getLat();
                double lng = position.getLng();

                // A latitude or longitude of exactly 0 counts as a missing fix and the point is
                // dropped. For 5 points where the second has lat 0, actividad, the line and the
                // seek bar maximum all get 4.
                if(lat != 0 && lng != 0) {
                    actividad.add(position);
                    LatLng latLng = new LatLng(lat, lng);
                    // i counts kept points, so only the first valid point creates the marker and
                    // sets the camera.
                    if(i == 0) {
                        IconFactory iconFactory = IconFactory.getInstance(this);
                        MarkerOptions options = new MarkerOptions();
                        options.position(latLng);
                        options.title(position.getHora());
                        options.snippet(position.getSpeed() + " km/h");
                        // The icon depends on the device type: "P", "V" or "A"; any other type
                        // leaves the default marker icon.
                        if (csednet.currentDevice.getType().equals("P")) {
                            options.icon(iconFactory.fromResource(R.drawable.ic_marker_persona));
                        } else if (csednet.currentDevice.getType().equals("V")) {
                            options.icon(iconFactory.fromResource(R.drawable.ic_marker_vehiculo));
                        } else if (csednet.currentDevice.getType().equals("A")) {
                            options.icon(iconFactory.fromResource(R.drawable.ic_marker_animal));
                        }
                        marker = mapboxMap.addMarker(options);

                        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15));
                    }
                    mMutableLatLngs.add(latLng);
                    i++;
                }

            }


            PolylineOptions finalOptions = new PolylineOptions().color(Color.RED).width(5);
            // The line is added empty and then given all kept points in one call.
            mMutablePolyline = mapboxMap.addPolyline(finalOptions);
            mMutablePolyline.setPoints(mMutableLatLngs);

            // Ajustar el SeekBar
            seekBar.setMax(i);
        }
    }

    /***
     * Mueve el marcador a la nueva posición del SeekBar.
     * @param k
     */
    public void showMarker(int k){
        // Indices past the kept points are ignored. The marker's title and snippet are updated
        // along with its position so an open info window shows that point's time and speed.
        if(k < actividad.size()){
            Loc ubicacion = actividad.get(k);
            LatLng latLng = new LatLng(ubicacion.getLat(), ubicacion.getLng());
            marker.setPosition(latLng);
            marker.setTitle(ubicacion.getHora());
            marker.setSnippet(ubicacion.getSpeed()  + " km/h");

            // The current zoom is read back so the camera centres on the point without undoing the
            // user's zoom.
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,mapboxMap.getCameraPosition().zoom));

        }
    }

    /***
     * Mueve el marcador a la nueva posición del SeekBar y muestra el Info Window.
     * @param k
     */
    public void showInfoWindow(int k){
        if(k < actividad.size()){

            Loc ubicacion = actividad.get(k);
            LatLng latLng = new LatLng(ubicacion.getLat(), ubicacion.getLng());
            marker.setPosition(latLng);
            marker.setTitle(ubicacion.getHora());
            marker.setSnippet(ubicacion.getSpeed()  + " km/h");

            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,mapboxMap.getCameraPosition().zoom));
            // Selecting the marker opens its info window with the time as title and the speed as
            // snippet; this runs only when the user lets go of the seek bar.
            mapboxMap.selectMarker(marker);
        }
    }

    /**
     * Receives location updates from the location engine.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * Cleared once the activity is collected, and onSuccess then does nothing.
         */
        private final WeakReference<TrackingActivity> activityWeakReference;

        LastLocationCallback(TrackingActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location has changed.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            TrackingActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();

                // The engine can report a result without any location; that result is ignored.
                if (location == null) {
                    return;
                }

                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));

            }
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location can't be captured
         *
         * @param exception the exception message
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            Timber.e(exception);
        }
    }

    /**
     * Only stores the point; runnableCam is the sole reader and moves the camera once.
     */
    void updateCurrentLocation(Point location){
        currentLocation = location;
    }

    /**
     * Loads the tracking history of the current device from the server.
     */
    public class LoadTrackingTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Message shown in a toast when doInBackground returns false.
         */
        private String error = "";
        /**
         * Filled on the background thread and read by onPostExecute on the UI thread after
         * doInBackground returns.
         */
        ArrayList<Loc> lista = new ArrayList<>();

        LoadTrackingTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpResponse response;

            String path = "devices/history";
            String url = host + path;

            CloseableHttpClient httpclient = HttpClientBuilder.create().build();
            try {
                // The body carries the user id and token, the current device id and the selected
                // day.
                JSONObject request = new JSONObject();
                HttpPost httpPost = new HttpPost(url);
                request.put("user_id", usuario.getId());
                request.put("token", usuario.getToken());
                request.put("device_id", csednet.currentDevice.getId());
                request.put("fecha", fecha_txt);

                StringEntity entity = new StringEntity(request.toString());
                httpPost.setEntity(entity);
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                response = httpclient.execute(httpPost);

                // Any status other than 200 ends with a generic connection message, without
                // reading the body.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String respuesta = EntityUtils.toString(response.getEntity());
                    JSONObject result = new JSONObject(respuesta);

                    // Every value is copied as a string through getString. The locations array
                    // therefore arrives as JSON text and is parsed again, and lat and lng are
                    // read as doubles from each location object.
                    Map<String,String> jsonArray = new HashMap<String,String>();
                    for (Iterator<String> iter = result.keys(); iter.hasNext();) {
                        String key =  iter.next();
                        jsonArray.put(key, result.getString(key));
                    }
                    String resultado = jsonArray.get("status");

                    // With status "OK" the locations array is parsed; any other status returns
                    // false and shows the server's "error" field.
                    if(resultado.equals("OK")){
                        JSONArray list = new JSONArray(jsonArray.get("locations"));
                        for(int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject = list.getJSONObject(i);
                            Map<String,String> elemento = new HashMap<String,String>();
                            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext();) {
                                String key =  iter.next();
                                elemento.put(key, jsonObject.getString(key));
                            }
                            Loc location = new Loc();
                            // getDouble throws a JSONException for a missing or non-numeric
                            // coordinate, which ends the whole load through the catch below. A
                            // missing hora or speed just leaves null.
                            location.setLat(jsonObject.getDouble("lat"));
                            location.setLng(jsonObject.getDouble("lng"));
                            location.setHora(elemento.get("hora"));
                            location.setSpeed(elemento.get("speed"));
                            lista.add(location);
                        }

                    }else{
                        error = jsonArray.get("error");
                        return false;
                    }

                }else{
                    error = "Error de conexi\u00f3n";
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                // Every caught exception records its message and returns false; finally closes the
                // client on every path, including those early returns.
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
                try {
                    httpclient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached only when status was "OK" and every point was parsed.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference and dismissing the dialog come first, so the screen is
            // unblocked whether the map is redrawn or a toast is shown.
            loadTrackingTask = null;
            progressDialog.dismiss();

            if (success) {
                fillMap(lista);
            }else{
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected void onCancelled() {
            // A cancelled task still clears its reference and dismisses the progress dialog, but
            // leaves the map as it was.
            loadTrackingTask = null;
            progressDialog.dismiss();
        }
    }


}
