/*
 * Shows on a Mapbox map where a network node from a push is. onCreate reads the extras into title,
 * message and position, fills the two texts and the "unavailable" notice, then requests the map
 * asynchronously. onMapReady loads the streets style and, only when a position was read, adds the
 * marker and moves the camera to it. The lifecycle callbacks below are forwarded to the MapView.
 */
package app.securityapp.securityapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Opened from a push about a network node: a map centred on the "lat"/"lng" extras with a marker
 * titled by "name" (or "title") and the "message". Every extra may be missing; without a usable
 * position only the texts are shown.
 */
public class NetworkLocationActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MapView mapView;
    private String title;
    private String message;
    private LatLng position = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox is initialised with the access token before the layout that contains the MapView
        // is inflated.
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));
        setContentView(R.layout.activity_network_location);

        Bundle extras = getIntent().getExtras();
        // A missing bundle is replaced by an empty one, so every read below falls back to its
        // default.
        if (extras == null) {
            extras = new Bundle();
        }
        // "name" wins over "title"; with neither present, the title is empty.
        title = extras.getString("name") != null ? extras.getString("name") : extras.getString("title", "");
        message = extras.getString("message", "");
        position = readPosition(extras);

        // Subclasses can override screenTitle to change this title.
        setTitle(getString(screenTitle()));
        ((TextView) findViewById(R.id.location_title)).setText(title);
        ((TextView) findViewById(R.id.location_message)).setText(message);
        TextView no_location = findViewById(R.id.location_unavailable);
        no_location.setVisibility(position == null ? View.VISIBLE : View.GONE);

        mapView = findViewById(R.id.mapView);
        // The map view receives the saved state in onCreate before its map is requested.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    /** The screen's title; ResourceLocationActivity shows the same map under its own. */
    protected int screenTitle() {
        return R.string.network_location_title;
    }

    /**
     * Push extras carry lat and lng as text; anything missing or not a number gives no position.
     */
    private static LatLng readPosition(Bundle extras) {
        // Values are read as plain objects and converted with toString, so text and numeric extras
        // both parse; for example "19.43" and "-99.13" give that LatLng, while "abc" gives null.
        Object lat = extras.get("lat");
        Object lng = extras.get("lng");
        if (lat == null || lng == null) {
            return null;
        }
        try {
            return new LatLng(Double.parseDouble(lat.toString()), Double.parseDouble(lng.toString()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), style -> {
            // The marker is added only after the style has loaded; zoom level 17 frames the point
            // closely.
            if (position != null) {
                mapboxMap.addMarker(new MarkerOptions().position(position).title(title).snippet(message));
                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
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
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
