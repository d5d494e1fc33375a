/*
 * Shows one tracked device on a Mapbox map, keeps its marker in step with live socket.io position
 * events, and sends commands to the device through the service's HTTP API. onCreate reads the
 * device code from the intent and the user id and token from the session, connects the shared
 * socket and asks for the map. onMapReady then starts LoadDeviceTask, whose result registers the
 * device's suscription id on the socket, sets the title and places the marker. Separately, once
 * the style is loaded and location permission is held, a location engine feeds currentLocation and
 * a polling runnable moves the camera to the phone's own position. Tapping the marker's info
 * window opens an action list for the device type, and every command goes through enviarComando,
 * which asks for confirmation and then runs SendCommendTask.
 */
package app.securityapp.securityapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.securityapp.securityapp.model.Device;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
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
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Implements the map-ready, map-click and Mapbox permission callbacks itself, so the activity is
 * registered directly as each listener in onMapReady and the style callback.
 */
public class LocateActivity extends AppCompatActivity implements OnMapReadyCallback, MapboxMap.OnMapClickListener, PermissionsListener {

    /**
     * Request code for the CALL_PHONE prompt raised from the action lists;
     * onRequestPermissionsResult matches it to choose the call-permission toasts.
     */
    private final static int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;

    /**
     * Created only when location permission is missing at style load, so it stays null when
     * permission was already granted; onRequestPermissionsResult checks for null before
     * forwarding.
     */
    private PermissionsManager permissionsManager;
    private MapView mapView;
    private ProgressDialog progressDialog;
    /**
     * Application object, cast from getApplication(); it provides the socket and holds
     * currentDevice for TrackingActivity.
     */
    private CSEDnet csednet;
    private Socket socket;
    /**
     * Null until initMap has run with permission granted, which is why onResume, onPause, onStop
     * and onDestroy all check it before use.
     */
    private LocationEngine locationEngine;

    /**
     * Built once with the activity and passed to both requestLocationUpdates and
     * removeLocationUpdates, so removal finds the same instance that was registered.
     */
    private final LocationEngineCallback<LocationEngineResult> callback = new LocateActivity.LastLocationCallback(this);

    private LoadDeviceTask loadDeviceTask;
    private SendCommendTask sendCommendTask;
    /**
     * Engine request timing: updates are asked for every 1000 ms, and never faster than every 500
     * ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * the socket thread run on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by appendMarker; updateMarker moves it only after it exists, so socket updates that
     * arrive before the first load only change the stored device.
     */
    private Marker marker = null;
    private MapboxMap mapboxMap = null;
    /**
     * Latest own position from the location engine; runnableCam polls it until it is non-null.
     */
    private Point currentLocation = null;
    /**
     * Corners for the stockade command: iniLoc is the first map tap and endLoc the second, and
     * both are reset to null when the stockade action is chosen.
     */
    private LatLng iniLoc = null;
    private LatLng endLoc = null;
    /**
     * Turned on by the stockade action; while true, map taps are collected as corners in
     * onMapClick.
     */
    private Boolean enable_touch = false;
    /**
     * Device chosen for the stockade action, so onMapClick can build the command after the two
     * taps.
     */
    private Device currentDevice = null;
    /**
     * Device shown on this screen; it starts with only its code, LoadDeviceTask fills the rest and
     * the socket listener keeps updating its position, speed and time.
     */
    private Device device = new Device();
    /**
     * Holds the id and token from the session, which both HTTP tasks send for authentication.
     */
    private User usuario = new User();
    SessionManager session;
    private String host;

    /**
     * The order matters: Mapbox.getInstance with the access token must run before setContentView
     * inflates the MapView. The socket listener is attached before the map is requested, so
     * position events can update the device as soon as its code is known.
     */
    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));
        setContentView(R.layout.activity_locate);
        this.setTitle("Localizando...");

        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the intent has no extras; the resulting exception is
        // caught and getStringExtra, which then gives null, is used instead.
        try {
            this.device.setCode(extras.getString("device_id"));
        } catch (Exception e) {
            this.device.setCode(getIntent().getStringExtra("device_id"));
        }

        // Session manager
        this.session = new SessionManager(getApplicationContext());
        // The session map is read by the keys "id" and "token"; a missing key leaves the user
        // field null, and the tasks then send it as is.
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("id"));
        this.usuario.setToken(user.get("token"));

        // Base URL for both HTTP tasks; endpoint paths such as "devices/get" are appended
        // directly, so the resource must end with a slash.
        host = this.getString(R.string.service_url);

        //socket.io
        this.csednet = (CSEDnet) getApplication();
        // The socket comes from the application and is shared. Here it is only connected and given
        // a listener; onDestroy removes the listener but does not disconnect.
        socket = csednet.getSocket();
        socket.connect();
        socket.on("updateLocation", updateLocation);

        // mapView.onCreate must receive the saved state before getMapAsync, and the other MapView
        // lifecycle calls below forward each activity state.
        this.mapView = (MapView) findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /**
     * Stores the map for the other methods, installs the custom info window and starts the device
     * load. The device request can therefore run while the style is still loading, because placing
     * a marker does not need the style.
     */
    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(this));
        loadDevice();
        mapboxMap.addOnMapClickListener(this);
        // Location setup waits for the style, since the location component needs a loaded style.
        // With permission already granted initMap runs after 100 ms; otherwise the Mapbox manager
        // asks, and onPermissionResult continues from there.
        mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                if (PermissionsManager.areLocationPermissionsGranted(LocateActivity.this)) {
                    handler.postDelayed(initMap, 100);
                } else {
                    permissionsManager = new PermissionsManager(LocateActivity.this);
                    permissionsManager.requestLocationPermissions(LocateActivity.this);
                }
            }
        });
    }

    /**
     * Two-tap rectangle picker for the stockade command. It returns false, so the click is not
     * consumed and the map's normal handling still runs.
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        // The first tap sets the start corner; the second sets the end corner and opens the
        // confirmation. Later taps do nothing, because both corners are set, until the stockade
        // action is chosen again and clears them.
        if (enable_touch) {
            if (iniLoc == null) {
                iniLoc = point;
                Toast.makeText(getApplicationContext(), "Toque la posición final (inferior derecha)", Toast.LENGTH_SHORT).show();
            } else {
                if (endLoc == null) {
                    endLoc = point;
                    // Example: with device pass P and taps at (10.5, -66.9) then (10.4, -66.8),
                    // the action is "stockadeP 10.5,-66.9;10.4,-66.8", with the start corner first
                    // and a semicolon between the pairs.
                    String accion = "stockade" + currentDevice.getPass() + " " + iniLoc.getLatitude() + "," + iniLoc.getLongitude() + ";" + endLoc.getLatitude() + "," + endLoc.getLongitude();
                    enviarComando(currentDevice.getId(), accion, getResources().getString(R.string.stockade));
                }
            }
        }
        return false;
    }

    /**
     * Retries every second until location permission is held. Once it is, it waits for the style,
     * starts the engine, turns on the location puck and schedules runnableCam.
     */
    Runnable initMap = new Runnable() {
        @Override
        public void run() {
            if (PermissionsManager.areLocationPermissionsGranted(LocateActivity.this)) {
                mapboxMap.getStyle(new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        initializeLocationEngine();
                        enableLocationComponent(style);
                        handler.postDelayed(runnableCam, 500);
                    }
                });
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Polls every 500 ms until the engine has reported a position, then animates the camera there
     * once and stops rescheduling itself.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                setCameraPosition(currentLocation);
            } else {
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Continuous updates are requested first, then getLastLocation fills currentLocation right
     * away from a cached fix. Both deliver results to the same callback.
     */
    private void initializeLocationEngine() {
        this.locationEngine = LocationEngineProvider.getBestLocationEngine(this);

        LocationEngineRequest request = buildEngineRequest();

        this.locationEngine.requestLocationUpdates(request, callback, null);

        // Pre-load with last known location
        this.locationEngine.getLastLocation(callback);
    }

    /**
     * Builds the request every time it is needed; onResume calls it again to re-register updates
     * after a pause.
     */
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
     * Only reached from initMap after the permission check, which is why the missing-permission
     * lint warning is suppressed here.
     */
    @SuppressWarnings({"MissingPermission"})
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        LocationComponent locationComponent = this.mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, loadedMapStyle);
        locationComponent.setLocationComponentEnabled(true);
        // TRACKING mode makes the camera follow the puck, and COMPASS render mode shows the
        // heading.
        locationComponent.setCameraMode(CameraMode.TRACKING);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.locate_menu, menu);
        return true;
    }

    /**
     * Returning the super result lets the base class handle any item not matched here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Refresh reloads the device from the server and shows its marker, once, where it was loaded.
        if (id == R.id.action_refresh) {
            loadDevice();
        } else if (id == android.R.id.home) {
            finish();
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, with a weak reference, so the location engine holding this callback does not keep a
     * destroyed activity alive. Results after the activity is collected are dropped.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<LocateActivity> activityWeakReference;

        LastLocationCallback(LocateActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            LocateActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();
                // A result with no last location, as can happen from getLastLocation before any
                // fix, is ignored.
                if (location == null) {
                    return;
                }
                // Pass the new location to the activity
                Point newPos = Point.fromLngLat(location.getLongitude(), location.getLatitude());
                activity.updateCurrentLocation(newPos);
            }
        }

        /**
         * Failures are only logged. currentLocation stays unchanged, so runnableCam keeps polling.
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            Timber.e(exception);
        }

    }

    /**
     * Only stores the point; runnableCam reads it on its next poll.
     */
    void updateCurrentLocation(Point newPos) {
        currentLocation = newPos;
    }

    /**
     * No explanation is shown; the request goes ahead as Mapbox's manager runs it.
     */
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    /**
     * Called by PermissionsManager after onRequestPermissionsResult forwards to it. When the
     * permission is granted, initMap is scheduled, and initMap checks the permission again before
     * it starts.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            handler.postDelayed(initMap, 500);
        } else {
            // A denial only shows a toast. Location is not set up and the permission is not asked
            // for again on this screen.
            Toast.makeText(this, getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Location permission results are passed on to permissionsManager when it exists. The
     * call-phone request is handled here. If the request is cancelled, grantResults is
     * empty and the denial toast is shown.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Location request codes fall through the switch without a matching case, so only the
        // call-phone code leads to a toast here.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Ya puede llamar", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Debe aprobar el permiso para poder llamar", Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Re-registers updates that onPause removed. On the first resume the engine does not exist
     * yet, so initMap's own registration is the only one.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        if (this.locationEngine != null) {
            this.locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    /**
     * Stops updates while the screen is not in front, so no fixes arrive for a paused map.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        if (this.locationEngine != null) {
            this.locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Removes updates again; this is harmless if onPause already did so.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
        if (this.locationEngine != null) {
            this.locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Cleans up everything this activity attached that can outlive it: pending runnables, the
     * socket listener and engine updates.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // A null token removes every pending post on this handler: initMap, runnableCam and
        // updateMarker. None of them can then touch a destroyed map.
        handler.removeCallbacksAndMessages(null);
        socket.off("updateLocation", updateLocation);
        if (this.locationEngine != null) {
            this.locationEngine.removeLocationUpdates(callback);
        }
    }

    /**
     * Zoom 17, the same level appendMarker uses for the device, so both camera moves end at the
     * same scale.
     */
    private void setCameraPosition(Point location) {
        this.mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    // Socket.io on
    private Emitter.Listener updateLocation = new Emitter.Listener() {
        // Runs on the socket.io event thread, not the UI thread. It copies every field of the
        // event into a string map, applies it to the shown device under the device lock, and posts
        // updateMarker to the main handler. Events for other devices are ignored.
        @Override
        public void call(Object... args) {
            JSONObject data = (JSONObject) args[0];
            Map<String, String> map = new HashMap<>();

            try {
                // getString turns numeric JSON values into their text, so lat, lng and speed can
                // arrive as numbers or strings and are parsed again with Double.parseDouble.
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = data.getString(key);
                    map.put(key, value);
                }

                // Events are matched on the device code, the same value this screen was opened
                // with and sent to devices/get, not on the server _id.
                if (map.get("device_id").equals(device.getCode())) {
                    // Locks on the same object as updateMarker and LoadDeviceTask, so the marker
                    // never reads a latitude from one update with a longitude from another.
                    synchronized (device) {
                        device.setLat(Double.parseDouble(map.get("lat")));
                        device.setLon(Double.parseDouble(map.get("lng")));
                        device.setSpeed(Double.parseDouble(map.get("speed")));
                        device.setCreated(map.get("created"));
                    }
                    // The marker is touched only from the UI thread, by way of this post.
                    handler.postDelayed(updateMarker, 10);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Moves the existing marker to the stored coordinates and refreshes its snippet under the
     * device lock. Nothing happens before appendMarker has created the marker.
     */
    private Runnable updateMarker = new Runnable() {
        @Override
        public void run() {
            if (mapView != null && marker != null) {
                synchronized (device) {
                    LatLng myLoc = new LatLng(device.getLat(), device.getLon());
                    marker.setPosition(myLoc);
                    marker.setSnippet(getSnippet(device));
                }
            }
        }
    };

    /**
     * Loads the device once the map is ready, and again from the refresh menu item.
     */
    public void loadDevice() {
        // Each call shows a new blocking dialog, which the task dismisses when it finishes or is
        // cancelled.
        showProgress("Cargando...");
        loadDeviceTask = new LoadDeviceTask();
        loadDeviceTask.execute((Void) null);
    }

    /**
     * Replaces the shared progressDialog field, so the most recently started task's dialog is the
     * one later dismissed.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        // A color of 0 is fully transparent, so only the dialog content shows, without the default
        // window background.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        // Neither back nor an outside touch closes it; only the running task's completion does.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Places the loaded device on the map and zooms to it. When its coordinates look unset, it
     * instead lets runnableCam move the camera to the phone's own position.
     */
    public void appendMarker(Device device) {
        // Equal latitude and longitude are taken as no location. Example: a device stored at
        // 0.0,0.0 gets no marker and the camera goes to the user. Real positions with equal values
        // are skipped the same way.
        if (device.getLat() != device.getLon()) {
            // Adds marker to the map
            IconFactory iconFactory = IconFactory.getInstance(LocateActivity.this);
            LatLng myLoc = new LatLng(device.getLat(), device.getLon());
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(myLoc);
            markerOptions.title(device.getName());
            markerOptions.snippet(getSnippet(device));
            // The type code picks the icon: "P", "V" and "A" have their own drawables, and any
            // other type keeps Mapbox's default marker.
            if (device.getType().equals("P")) {
                markerOptions.icon(iconFactory.fromResource(R.drawable.ic_marker_persona));
            } else if (device.getType().equals("V")) {
                markerOptions.icon(iconFactory.fromResource(R.drawable.ic_marker_vehiculo));
            } else if (device.getType().equals("A")) {
                markerOptions.icon(iconFactory.fromResource(R.drawable.ic_marker_animal));
            }
            // Clearing first keeps at most one marker on the map when refresh calls this again,
            // and the new marker replaces the one updateMarker moves.
            mapboxMap.clear();
            marker = mapboxMap.addMarker(markerOptions);
            mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(myLoc.getLatitude(), myLoc.getLongitude()), 17));
        } else {
            handler.postDelayed(runnableCam, 100);
        }
    }

    /**
     * Builds the info-window text from the device's timestamp and speed. An unparseable timestamp
     * gives an empty string.
     */
    private String getSnippet(Device device) {
        String tip = "";
        Date now = new Date();
        // The timestamp is read as "yyyy-MM-dd HH:mm:ss" in the phone's own time zone, so a server
        // time in another zone shifts the relative text by the difference.
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getDefault());
        try {
            Date created = sdf.parse(device.getCreated());
            long millis = created.getTime();
            // Rounded to whole seconds at least. Example: a timestamp 5 minutes before now gives a
            // localized phrase such as "5 minutes ago".
            tip = DateUtils.getRelativeTimeSpanString(millis, now.getTime(), DateUtils.SECOND_IN_MILLIS).toString();
            // Speed is appended as a double, e.g. ", a 42.0 kph", after the relative time.
            tip = tip + ", a " + device.getSpeed() + " kph";
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return tip;
    }

    /**
     * Inner class so the click handler can reach the activity's device and action lists.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context aContext) {
            this.layoutInflater = LayoutInflater.from(aContext);
        }

        class ViewHolder {
            RelativeLayout infowindow;
            TextView title;
            TextView description;
        }

        /**
         * A new view is inflated on each call; the ViewHolder only groups the lookups and is not
         * cached.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            ViewHolder viewHolder = new ViewHolder();
            View view = this.layoutInflater.inflate(R.layout.infowindow_network, null);
            viewHolder.infowindow = (RelativeLayout) view.findViewById(R.id.infowindow);
            viewHolder.title = (TextView) view.findViewById(R.id.title);
            viewHolder.description = (TextView) view.findViewById(R.id.description);
            viewHolder.title.setText(marker.getTitle());
            viewHolder.description.setText(marker.getSnippet());

            // The click uses the activity's device field, not the marker tapped. Person and
            // vehicle types open their action lists, and any other type, "A" included, opens
            // nothing.
            viewHolder.infowindow.setOnClickListener(v -> {
                if (device.getType().equals("P")) {
                    listPersonActions(device);
                } else if (device.getType().equals("V")) {
                    listVehicleActions(device);
                }
            });

            return view;
        }
    }

    /**
     * Shows the person-device actions in a list dialog and handles the choice by comparing the
     * chosen text with each string resource. Two actions whose strings were equal would both run
     * the first matching branch.
     */
    public void listPersonActions(final Device device) {
        List<String> actions = new ArrayList<>();
        actions.add(getResources().getString(R.string.tracking_history));
        actions.add(getResources().getString(R.string.call));
        actions.add(getResources().getString(R.string.add_minumero));
        actions.add(getResources().getString(R.string.del_minumero));
        actions.add(getResources().getString(R.string.activar_microfono));
        actions.add(getResources().getString(R.string.activate_drift_suppression));
        actions.add(getResources().getString(R.string.deactivate_drift_suppression));
        actions.add(getResources().getString(R.string.activar_tracking));
        actions.add(getResources().getString(R.string.stockade));
        actions.add(getResources().getString(R.string.nostockade));
        actions.add(getResources().getString(R.string.restringir_200m));
        actions.add(getResources().getString(R.string.restringir_cancel));
        actions.add(getResources().getString(R.string.off_boton_panico));
        actions.add(getResources().getString(R.string.send_c30s));
        actions.add(getResources().getString(R.string.send_cmin));
        actions.add(getResources().getString(R.string.stop_track));
        actions.add(getResources().getString(R.string.reset_password));
        actions.add(getResources().getString(R.string.ver_logs));
        // Captured for the permission calls inside the lambda, where this would not be the
        // activity.
        final Activity activity = this;
        new MaterialDialog.Builder(this)
                .title(device.getName())
                .items(actions)
                .itemsCallback((dialog, v, which, text) -> {
                    if (text.equals(getResources().getString(R.string.tracking_history))) {
                        // TrackingActivity takes its device from this application field, not from
                        // an intent extra, so it must be set before starting it.
                        csednet.currentDevice = device;
                        Intent intent = new Intent(getApplicationContext(), TrackingActivity.class);
                        startActivity(intent);
                    } else if (text.equals(getResources().getString(R.string.call))) {
                        // Without CALL_PHONE the first tap only asks for the permission and does
                        // not dial. The toast after a grant tells the user to choose call again.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            // No permissions yet, prompt your user
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + device.getPhone()));
                            startActivity(callIntent);
                        }
                    } else if (text.equals(getResources().getString(R.string.add_minumero))) {
                        // Most commands are a keyword followed directly by the device pass, plus
                        // an optional space-separated argument. Here the argument is the user's
                        // phone.
                        String accion = "admin" + device.getPass() + " " + usuario.getPhone();
                        enviarComando(device.getId(), accion, text.toString());
                    } else if (text.equals(getResources().getString(R.string.del_minumero))) {
                        String accion = "noadmin" + device.getPass() + " " + usuario.getPhone();
                        enviarComando(device.getId(), accion, text.toString());
                    } else if (text.equals(getResources().getString(R.string.activar_microfono))) {
                        enviarComando(device.getId(), "monitor" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.activate_drift_suppression))) {
                        enviarComando(device.getId(), "suppress" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.deactivate_drift_suppression))) {
                        enviarComando(device.getId(), "nosuppress" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.activar_tracking))) {
                        enviarComando(device.getId(), "tracker" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.stockade))) {
                        // Starts the two-tap corner selection that onMapClick completes. Nothing
                        // is sent until both corners are tapped and the dialog is confirmed.
                        enable_touch = true;
                        iniLoc = null;
                        endLoc = null;
                        currentDevice = device;
                        Toast.makeText(getApplicationContext(), "Toque la posición inicial (superior izquierda)", Toast.LENGTH_SHORT).show();
                    } else if (text.equals(getResources().getString(R.string.nostockade))) {
                        enviarComando(device.getId(), "nostockade"+ device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.restringir_200m))) {
                        enviarComando(device.getId(), "move" + device.getPass() + " 0200", text.toString());
                    } else if (text.equals(getResources().getString(R.string.restringir_cancel))) {
                        enviarComando(device.getId(), "nomove" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.off_boton_panico))) {
                        // This command and reset_password are sent without the device pass
                        // appended.
                        enviarComando(device.getId(), "help me!", text.toString());
                    } else if (text.equals(getResources().getString(R.string.send_c30s))) {
                        enviarComando(device.getId(), "fix030s***n" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.send_cmin))) {
                        enviarComando(device.getId(), "fix060s***n" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.stop_track))) {
                        enviarComando(device.getId(), "nofix" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.reset_password))) {
                        enviarComando(device.getId(), "reset_password", text.toString());
                    } else if (text.equals(getResources().getString(R.string.ver_logs))) {
                        // LogsActivity gets the server id under "device_id", while this activity
                        // reads the same extra name as the device code.
                        Intent intent = new Intent(getApplicationContext(), LogsActivity.class);
                        intent.putExtra("device_id", device.getId());
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Same dispatch by resource text as listPersonActions, with the vehicle command set. Shared
     * actions build their commands the same way, except those whose command strings differ between
     * the two methods.
     */
    public void listVehicleActions(final Device device) {
        List<String> actions = new ArrayList<>();
        actions.add(getResources().getString(R.string.tracking_history));
        actions.add(getResources().getString(R.string.call));
        actions.add(getResources().getString(R.string.add_minumero));
        actions.add(getResources().getString(R.string.del_minumero));
        actions.add(getResources().getString(R.string.open_doors));
        actions.add(getResources().getString(R.string.detener_vehiculo));
        actions.add(getResources().getString(R.string.reanudar_vehiculo));
        actions.add(getResources().getString(R.string.detener_circuito));
        actions.add(getResources().getString(R.string.suministrar_circuito));
        actions.add(getResources().getString(R.string.alertar_movimiento));
        actions.add(getResources().getString(R.string.cancelar_movimiento));
        actions.add(getResources().getString(R.string.alerta_velocidad));
        actions.add(getResources().getString(R.string.cancelar_velocidad));
        actions.add(getResources().getString(R.string.armar_vehiculo));
        actions.add(getResources().getString(R.string.desarmar_vehiculo));
        actions.add(getResources().getString(R.string.armar_silencioso));
        actions.add(getResources().getString(R.string.cancelar_silencioso));
        actions.add(getResources().getString(R.string.activar_microfono));
        actions.add(getResources().getString(R.string.activar_tracking));
        actions.add(getResources().getString(R.string.stockade));
        actions.add(getResources().getString(R.string.nostockade));
        actions.add(getResources().getString(R.string.activar_sms));
        actions.add(getResources().getString(R.string.cancelar_sms));
        actions.add(getResources().getString(R.string.off_boton_panico));
        actions.add(getResources().getString(R.string.send_cmin));
        actions.add(getResources().getString(R.string.reset_password));
        actions.add(getResources().getString(R.string.ver_logs));
        final Activity activity = this;
        new MaterialDialog.Builder(this)
                .title(device.getName())
                .items(actions)
                .itemsCallback((dialog, v, which, text) -> {
                    if (text.equals(getResources().getString(R.string.tracking_history))) {
                        Intent intent = new Intent(getApplicationContext(), TrackingActivity.class);
                        csednet.currentDevice = device;
                        startActivity(intent);
                    } else if (text.equals(getResources().getString(R.string.call))) {
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            // No permissions yet, prompt your user
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                        } else {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:" + device.getPhone()));
                            startActivity(callIntent);
                        }
                    } else if (text.equals(getResources().getString(R.string.open_doors))) {
                        enviarComando(device.getId(), "stop" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.detener_vehiculo))) {
                        enviarComando(device.getId(), "stop" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.reanudar_vehiculo))) {
                        enviarComando(device.getId(), "resume" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.detener_circuito))) {
                        enviarComando(device.getId(), "stopelec" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.suministrar_circuito))) {
                        enviarComando(device.getId(), "supplyelec" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.alertar_movimiento))) {
                        // The fixed digits after the pass are sent as given; this and the 200 m
                        // restriction use the same "move" keyword with different arguments.
                        enviarComando(device.getId(), "move" + device.getPass() + " 0020", text.toString());
                    } else if (text.equals(getResources().getString(R.string.cancelar_movimiento))) {
                        enviarComando(device.getId(), "nomove" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.alerta_velocidad))) {
                        enviarComando(device.getId(), "speed" + device.getPass() + " 090", text.toString());
                    } else if (text.equals(getResources().getString(R.string.cancelar_velocidad))) {
                        enviarComando(device.getId(), "nospeed" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.armar_vehiculo))) {
                        enviarComando(device.getId(), "arm" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.desarmar_vehiculo))) {
                        enviarComando(device.getId(), "disarm" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.armar_silencioso))) {
                        enviarComando(device.getId(), "silent" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.cancelar_silencioso))) {
                        enviarComando(device.getId(), "loud" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.activar_microfono))) {
                        enviarComando(device.getId(), "monitor" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.activar_tracking))) {
                        enviarComando(device.getId(), "tracker" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.stockade))) {
                        // Same corner-selection setup as for persons; the command is built in
                        // onMapClick.
                        enable_touch = true;
                        iniLoc = null;
                        endLoc = null;
                        currentDevice = device;
                        Toast.makeText(getApplicationContext(), "Toque la posición inicial (superior izquierda)", Toast.LENGTH_SHORT).show();
                    } else if (text.equals(getResources().getString(R.string.nostockade))) {
                        enviarComando(device.getId(), "nostockade" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.activar_sms))) {
                        enviarComando(device.getId(), "acc" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.cancelar_sms))) {
                        enviarComando(device.getId(), "noacc" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.off_boton_panico))) {
                        enviarComando(device.getId(), "help me", text.toString());
                    } else if (text.equals(getResources().getString(R.string.add_minumero))) {
                        enviarComando(device.getId(), "admin" + device.getPass() + " " + usuario.getPhone(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.del_minumero))) {
                        enviarComando(device.getId(), "noadmin" + device.getPass() + " " + usuario.getPhone(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.send_c30s))) {
                        enviarComando(device.getId(), "t030s**n" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.send_cmin))) {
                        enviarComando(device.getId(), "t060s**n" + device.getPass(), text.toString());
                    } else if (text.equals(getResources().getString(R.string.reset_password))) {
                        enviarComando(device.getId(), "reset_password", text.toString());
                    } else if (text.equals(getResources().getString(R.string.ver_logs))) {
                        Intent intent = new Intent(getApplicationContext(), LogsActivity.class);
                        intent.putExtra("device_id", device.getId());
                        startActivity(intent);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Every command passes through this confirmation. Nothing is sent on cancel, and on "send" a
     * progress dialog and SendCommendTask start. texto is used as the dialog title and is also
     * sent to the server.
     */
    public void enviarComando(final String device_id, final String accion, final String texto) {
        new MaterialDialog.Builder(this)
                .title(texto)
                .content(R.string.confirmar_enviar_comando)
                .positiveText(R.string.action_send)
                .onPositive((dialog, which) -> {
                    showProgress("Enviando...");
                    sendCommendTask = new SendCommendTask(device_id, accion, texto);
                    sendCommendTask.execute((Void) null);
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Non-static inner task: it reads host, usuario and device from the activity, and in the
     * background fills the shared device before onPostExecute uses it on the UI thread.
     */
    public class LoadDeviceTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Message shown on failure: a fixed text for non-200 responses, the server's "error"
         * field, or the exception message.
         */
        private String error = "";

        LoadDeviceTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client per request, closed in the finally block on every path, success or
            // failure.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonParams = new JSONObject();
                String url = host + "devices/get";
                Log.e("URL", url);
                HttpPost request = new HttpPost(url);

                // The request body is a JSON object with user_id, token and device_id, and
                // device_id carries the device code read in onCreate.
                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                jsonParams.put("device_id", device.getCode());

                StringEntity entity = new StringEntity(jsonParams.toString());
                request.setEntity(entity);

                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(request);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                String result = "";

                // Any status other than 200 fails with a fixed message, and the body is not read.
                if (statusCode == 200) {
                    result = EntityUtils.toString(httpResponse.getEntity());
                } else {
                    error = "Error de conexión";
                    return false;
                }

                // The response's top-level fields become strings. Nested objects such as "device"
                // and "location" become their JSON text and are parsed again below.
                JSONObject json = new JSONObject(result);
                Iterator<String> keys = json.keys();
                Map<String, String> map = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }

                // Expected shape:
                // {"status":"OK","device":{"_id":...,"code":...,"location":{"lat":...,"lng":...},...}}.
                // Any other status fails, and the server's "error" value becomes the toast text.
                if (map.get("status").equals("OK")) {
                    JSONObject jsonDevice = new JSONObject(map.get("device"));
                    keys = jsonDevice.keys();
                    map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonDevice.getString(key);
                        map.put(key, value);
                    }
                    // _id is the server id, used later as the device id for commands and logs.
                    // code replaces the value from the intent with the server's copy.
                    device.setId(map.get("_id"));
                    device.setSuscriptionId(map.get("suscription_id"));
                    device.setCode(map.get("code"));
                    device.setPass(map.get("pass"));
                    device.setName(map.get("name"));
                    device.setType(map.get("type"));
                    device.setPhone(map.get("phone"));
                    device.setSpeed(Double.parseDouble(map.get("speed")));

                    // Coordinates are nested one level deeper under "location", with keys lat and
                    // lng.
                    JSONObject jsonLocation = new JSONObject(map.get("location"));
                    keys = jsonLocation.keys();
                    Map<String, String> locationMap = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = jsonLocation.getString(key);
                        locationMap.put(key, value);
                    }
                    // Lat and lon are written under the lock that the socket listener and
                    // updateMarker also take.
                    synchronized (device) {
                        device.setLat(Double.parseDouble(locationMap.get("lat")));
                        device.setLon(Double.parseDouble(locationMap.get("lng")));
                    }

                    device.setCreated(map.get("created"));
                } else {
                    error = map.get("error");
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
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        /**
         * Runs on the UI thread. It clears the task field and closes the dialog, then either shows
         * the device or shows the error.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            loadDeviceTask = null;
            progressDialog.dismiss();

            if (success) {
                // Registering the suscription id on the socket is what lets updateLocation events
                // for this device start arriving; it is sent again on each successful refresh.
                socket.emit("register", device.getSuscriptionId());
                setTitle(device.getName());
                appendMarker(device);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * A cancelled task still clears its field and closes the dialog, so the screen does not
         * stay blocked.
         */
        @Override
        protected void onCancelled() {
            loadDeviceTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * Posts one confirmed command to the server. Success only means the server answered with
     * status "OK"; nothing else in the reply is read.
     */
    public class SendCommendTask extends AsyncTask<Void, Void, Boolean> {
        private String error;

        private String action;
        private String texto;
        private String device_id;

        /**
         * Inputs are copied into fields because doInBackground takes no parameters.
         */
        SendCommendTask(String pdevice_id, String paction, String ptexto) {
            device_id = pdevice_id;
            action = paction;
            texto = ptexto;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonParams = new JSONObject();
                String url = host + "devices/send/command";
                HttpPost request = new HttpPost(url);

                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                // Besides the credentials, the body carries the built command string, the action
                // label shown to the user and the device's server id.
                jsonParams.put("action", action);
                jsonParams.put("texto", texto);
                jsonParams.put("device_id", device_id);

                StringEntity entity = new StringEntity(jsonParams.toString());
                request.setEntity(entity);

                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(request);
                int statusCode = httpResponse.getStatusLine().getStatusCode();
                String result = "";

                if (statusCode == 200) {
                    result = EntityUtils.toString(httpResponse.getEntity());
                } else {
                    error = "Error de conexión";
                    return false;
                }

                JSONObject json = new JSONObject(result);
                Iterator<String> keys = json.keys();
                Map<String, String> map = new HashMap<>();

                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = json.getString(key);
                    map.put(key, value);
                }

                // An "OK" status needs no further handling and falls through to the success
                // return; any other status fails with the server's error text.
                if (map.get("status").equals("OK")) {
                    // command accepted by the server
                } else {
                    error = map.get("error");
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
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return true;
        }

        /**
         * Shows "Enviado!" or the error. The device and map are not changed, so the command's
         * effect only appears through later position updates.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            sendCommendTask = null;
            progressDialog.dismiss();

            if (success) {
                Toast.makeText(getApplicationContext(), "Enviado!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Clears the task field and closes the dialog, as onPostExecute does.
         */
        @Override
        protected void onCancelled() {
            sendCommendTask = null;
            progressDialog.dismiss();
        }
    }
}
