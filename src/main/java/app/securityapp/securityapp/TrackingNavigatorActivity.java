/*
 * Shows where one tracked person was last seen, on a map with a single marker. onCreate takes the
 * Tracker stored on the CSEDnet application object and finishes at once if there is none, before
 * any map exists. It fills the name and the "time ago" text, then asks for the map. onMapReady
 * places the marker once the style loads. Every lifecycle override checks mapView for null,
 * because the early finish leaves it unset.
 */
package app.securityapp.securityapp;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.Tracker;
import app.securityapp.securityapp.util.Utils;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

/**
 * Last known position of the tracked person TrackingPhonesActivity put in csednet.currentTracker,
 * with that person's name and how long ago the position was updated.
 */
public class TrackingNavigatorActivity extends AppCompatActivity implements OnMapReadyCallback {

    private MapView mapView;
    /**
     * Read once in onCreate and used again later, when the map becomes ready.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));
        setContentView(R.layout.activity_tracking_navigator);

        // Assumes the application object is CSEDnet; the tracker is shared through it, not through
        // intent extras.
        tracker = ((CSEDnet) getApplication()).currentTracker;
        if (tracker == null) {
            // Returns before mapView is assigned, which is why each lifecycle override below
            // checks it for null.
            finish();
            return;
        }

        String name = tracker.getUser().getFirstName() + " " + tracker.getUser().getLastName();
        setTitle(name);
        ((TextView) findViewById(R.id.tracker_name)).setText(name);
        ((TextView) findViewById(R.id.tracker_updated)).setText(Utils.timeAgo(tracker.getUpdated()));

        mapView = findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), style -> {
            LatLng position = new LatLng(tracker.getLat(), tracker.getLng());
            // The marker snippet shows the raw updated value, while the screen text shows the
            // Utils.timeAgo form of it.
            mapboxMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title(tracker.getUser().getFirstName() + " " + tracker.getUser().getLastName())
                    .snippet(tracker.getUpdated()));
            // Centres at zoom 17, closer than the day-track view, since there is only one point to
            // show.
            mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 17));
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
        if (mapView != null) mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
    }
}
