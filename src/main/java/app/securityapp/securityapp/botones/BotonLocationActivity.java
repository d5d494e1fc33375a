/*
 * Shows one Boton device on a Mapbox map and lets the user phone it. onCreate reads the device's
 * id, name, IMEI, phone, coordinates and minutes from the intent extras, and a handler-driven
 * runnable adds its marker once the map exists. When the map style loads, location permission is
 * either already granted, which starts initMap and with it the location engine and the
 * user-location layer, or it is requested through PermissionsManager. Location fixes pass through
 * a weakly held callback into currentLocation, which runnableCam polls to move the camera. Tapping
 * the marker's info window offers a call that depends on the CALL_PHONE permission.
 */
package app.securityapp.securityapp.botones;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Boton;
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
import com.mapbox.mapboxsdk.annotations.Icon;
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

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class BotonLocationActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {
    /**
     * Request code shared by makeCall and onRequestPermissionsResult; both must use the same
     * value.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;
    /**
     * Updates are wanted every 1000 ms but may arrive as often as every 500 ms.
     */
    private static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    /**
     * A single instance is kept because removeLocationUpdates has to get the same callback object
     * that requestLocationUpdates registered.
     */
    private final BotonLocationActivity.LastLocationCallback callback = new BotonLocationActivity.LastLocationCallback(this);

    SessionManager session;
    private MapView mapView;
    private MapboxMap mapboxMap = null;
    /**
     * The handler is created on the main thread, so every posted runnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    private LocationEngine locationEngine;
    private PermissionsManager permissionsManager;
    /**
     * Stays null until the first location fix; runnableCam waits on it.
     */
    @Nullable
    private Point currentLocation = null;
    private Boton boton = new Boton();
    private User usuario = new User();
    private String host;

    /**
     * Polls once a second until location permission is granted, then waits for the style, starts
     * the engine, turns on the location component and schedules the camera move 500 ms later.
     */
    Runnable initMap = new Runnable(){
        public void run() {
            if (PermissionsManager.areLocationPermissionsGranted(BotonLocationActivity.this)) {
                mapboxMap.getStyle(style -> {
                    initializeLocationEngine();
                    BotonLocationActivity.this.enableLocationComponent(style);

                    handler.postDelayed(runnableCam, 500L);
                });
            }else{
                handler.postDelayed(initMap, 1000L);
            }
        }
    };

    /**
     * Retries every 500 ms until a fix arrives, then animates to zoom 17 once and stops posting
     * itself.
     */
    private Runnable runnableCam = new Runnable() {
        public void run() {
            if(currentLocation!= null){
                setCameraPosition(currentLocation);
            }else{
                handler.postDelayed(runnableCam, 500L);
            }
        }
    };

    /**
     * Waits in 100 ms steps for onMapReady to set mapboxMap. Because getDouble returns 0 for a
     * missing extra, coordinates of 0,0 fail the inequality and add no marker; that branch
     * schedules runnableCam instead.
     */
    private Runnable updateMarkers = new Runnable() {
        public void run() {
            if (mapboxMap != null) {
                if (boton.getLat() != boton.getLng()) {
                    Icon icon = IconFactory.getInstance(BotonLocationActivity.this).fromResource(R.drawable.ic_marker_blue);

                    LatLng pos = new LatLng(boton.getLat(), boton.getLng());

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(pos);
                    markerOptions.title(boton.getName());
                    markerOptions.snippet(getSnippet(boton));
                    markerOptions.icon(icon);
                    mapboxMap.addMarker(markerOptions);

                    // Centres on the device at zoom 17. If runnableCam fires afterwards, it moves
                    // the camera again, to the user's position.
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.mapbox.mapboxsdk.geometry.LatLng(pos.getLatitude(), pos.getLongitude()), 17));
                } else {
                    handler.postDelayed(runnableCam, 100L);
                }
            } else {
                handler.postDelayed(updateMarkers, 100L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Mapbox instance must exist before setContentView inflates the MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));

        setContentView(R.layout.activity_boton_location);

        // Numeric extras fall back to 0 when a key is absent, which feeds the coordinate check in
        // updateMarkers.
        Bundle bundle = getIntent().getExtras();
        boton.setId(bundle.getString("boton_id"));
        boton.setName(bundle.getString("name"));
        boton.setImei(bundle.getString("imei"));
        boton.setPhone(bundle.getString("phone"));
        boton.setLat(bundle.getDouble("lat"));
        boton.setLng(bundle.getDouble("lng"));
        boton.setMinutes(bundle.getInt("minutes"));

        setTitle(boton.getName());
        // Posted before the map is ready; updateMarkers keeps rescheduling itself until it is.
        handler.postDelayed(updateMarkers, 100L);

        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        host = getString(R.string.service_url);

        mapView = findViewById(R.id.mapView);
        // The MapView needs each activity lifecycle event forwarded to it, which the overrides
        // below do.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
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

    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // Markers show the custom view built by CustomInfoWindow in place of the default bubble.
        this.mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(this));
        this.mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"),
        style -> {
            // Map is set up and the style has loaded. Now you can add data or make other map adjustments
            if (PermissionsManager.areLocationPermissionsGranted(BotonLocationActivity.this)) {
                handler.postDelayed(initMap, 100L);
            } else {
                // The manager is created only on this path, which is why
                // onRequestPermissionsResult checks it for null.
                permissionsManager = new PermissionsManager(BotonLocationActivity.this);
                permissionsManager.requestLocationPermissions(BotonLocationActivity.this);
            }
        });
    }

    @SuppressWarnings( {"MissingPermission"})
    private void initializeLocationEngine() {
        // Continuous updates are requested first, and getLastLocation then asks for a fix straight
        // away so runnableCam need not wait for the first interval.
        locationEngine = LocationEngineProvider.getBestLocationEngine(BotonLocationActivity.this);
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(DEFAULT_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    @SuppressWarnings( {"MissingPermission"})
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        // Get an instance of the LocationComponent
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        // Activate with the loaded style
        locationComponent.activateLocationComponent(this, loadedMapStyle);
        // Enable to make component visible
        locationComponent.setLocationComponentEnabled(true);
        // Set the component's camera mode
        locationComponent.setCameraMode(CameraMode.TRACKING);
        // With TRACKING the camera follows the user's position; COMPASS draws the bearing arrow.
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.mapbox.mapboxsdk.geometry.LatLng(location.latitude(), location.longitude()), 17));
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
        // Re-registers the updates removed in onPause. locationEngine stays null until initMap has
        // run, so the first resume skips this.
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
        // Pending runnables are cleared before the map is destroyed, so none of them touches the
        // map afterwards.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Required by PermissionsListener; no explanation is shown.
     */
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Location permission results go to the permissions manager; the call-permission request
        // code is handled here.
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // A granted CALL_PHONE permission only shows a toast; the user has to tap the info window
        // again to place the call.
        if (requestCode == MY_PERMISSIONS_REQUEST_CALL_PHONE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Ya puede llamar", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Debe aprobar el permiso para poder llamar", Toast.LENGTH_SHORT).show();
            }
            return;
        }
    }

    /**
     * On the first tap without permission this only requests it; onRequestPermissionsResult then
     * reports the outcome.
     */
    private void makeCall() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
        }else{
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Builds a tel: URI from the phone extra; a phone of 555 gives "tel:555".
            callIntent.setData(Uri.parse("tel:" + boton.getPhone()));
            startActivity(callIntent);
        }
    }

    /**
     * Called by PermissionsManager after the location permission dialog; a grant starts initMap
     * after 500 ms.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            handler.postDelayed(initMap, 500);
        } else {
            Toast.makeText(this, getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three-line snippet shown in the info window; minutes of 5 gives "Última actualización: Hace
     * 5 min".
     */
    private String getSnippet(Boton boton){
        return "IMEI: "+boton.getImei()+"\n" +
                "Teléfono: "+boton.getPhone()+"\n" +
                "Última actualización: Hace "+boton.getMinutes()+" min";
    }

    /**
     * Simple implementation of an {@link LocationEngineCallback<LocationEngineResult>} for the map.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        /**
         * The engine keeps the callback, so holding the activity weakly avoids keeping a finished
         * activity alive; once it has been collected, results are ignored.
         */
        private final WeakReference<BotonLocationActivity> activityWeakReference;

        LastLocationCallback(BotonLocationActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location has changed.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        @Override
        public void onSuccess(LocationEngineResult result) {
            BotonLocationActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();

                if (location == null) {
                    return;
                }

                // Point.fromLngLat takes longitude first, the reverse of LatLng.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location can not be captured
         *
         * @param exception the exception message
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            Timber.e(exception);
        }
    }

    /**
     * Only stores the point; runnableCam reads it to move the camera.
     */
    void updateCurrentLocation(Point lastLocation) {
        currentLocation = lastLocation;
    }

    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater layoutInflater;

        private CustomInfoWindow(@NonNull Context aContext) {
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Nullable
        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            // A new view is inflated for every call; the ViewHolder only groups the looked-up
            // child views.
            BotonLocationActivity.CustomInfoWindow.ViewHolder viewHolder = new BotonLocationActivity.CustomInfoWindow.ViewHolder();
            View customView = layoutInflater.inflate(R.layout.infowindow_network, null);
            viewHolder.infowindow = customView.findViewById(R.id.infowindow);
            viewHolder.title = customView.findViewById(R.id.title);
            viewHolder.description = customView.findViewById(R.id.description);

            viewHolder.title.setText(marker.getTitle());
            viewHolder.description.setText(marker.getSnippet());

            // Tapping the window opens a confirmation that cannot be dismissed outside its
            // buttons; "Llamar" runs makeCall.
            viewHolder.infowindow.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(BotonLocationActivity.this);
                builder.setMessage("¿Desea llamar al dispositivo?")
                        .setCancelable(false)
                        .setPositiveButton("Llamar", (dialog, id) -> makeCall())
                        .setNegativeButton("No", (dialog, id) -> dialog.cancel());
                AlertDialog alert = builder.create();
                alert.show();
            });

            return customView;
        }

        class ViewHolder {
            RelativeLayout infowindow;
            TextView title;
            TextView description;
        }
    }
}
