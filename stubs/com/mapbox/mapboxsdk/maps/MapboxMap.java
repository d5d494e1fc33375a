/*
 * Plain stand-in for the Mapbox Maps SDK renderer's map (com.mapbox.mapboxsdk.maps.MapboxMap), written
 * from the app's calls. Nothing is drawn: it keeps what the app puts on the map so it can be read back
 * (getMarkers, getPolylines, getCameraPosition, getStyle), moves the camera at once (no animation), and
 * shows a selected marker's info window as a child of the MapView, built by the app's InfoWindowAdapter.
 *
 * The host's taps (what a finger on the real map does): performMarkerTap(marker) selects the marker and
 * so opens its info window; performMapTap(point) runs the app's OnMapClickListeners in order until one
 * consumes the click and, if none does, closes the open info window.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    /** Side of a map tile in density-independent pixels; the world is this wide at zoom 0. */
    private static final double TILE_SIZE_DP = 512;
    private static final double MIN_ZOOM = 0;
    private static final double MAX_ZOOM = 22;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<Style.OnStyleLoaded> styleWaiters = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private Style style;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker selectedMarker;
    private View infoWindowView;

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
    }

    // ---- style

    /** The style loads at once; the callback, and any getStyle waiting, run on the main looper. */
    public void setStyle(Style.Builder builder, final Style.OnStyleLoaded callback) {
        final Style loading = new Style(builder);
        style = null;
        mainHandler.post(() -> {
            loading.markLoaded();
            style = loading;
            if (callback != null) callback.onStyleLoaded(loading);
            List<Style.OnStyleLoaded> waiting = new ArrayList<>(styleWaiters);
            styleWaiters.clear();
            for (Style.OnStyleLoaded w : waiting) w.onStyleLoaded(loading);
        });
    }

    /** Runs the callback now if a style has loaded, else once it has. */
    public void getStyle(Style.OnStyleLoaded callback) {
        if (style != null) {
            callback.onStyleLoaded(style);
        } else {
            styleWaiters.add(callback);
        }
    }

    /** The loaded style, or null before one has loaded. */
    public Style getStyle() {
        return style;
    }

    public LocationComponent getLocationComponent() {
        return locationComponent;
    }

    // ---- annotations

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    /** Removes every marker and line, and closes the info window. */
    public void clear() {
        deselectMarkers();
        markers.clear();
        polylines.clear();
    }

    // ---- info windows

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    /**
     * Opens the marker's info window (closing another one): the view comes from the app's
     * InfoWindowAdapter, or, without one or when it gives none, a plain view of title and snippet.
     * Selecting the open marker again builds its window afresh from the marker's current text.
     */
    public void selectMarker(Marker marker) {
        if (!markers.contains(marker)) return;
        deselectMarkers();
        View view = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (view == null) view = defaultInfoWindow(marker);
        selectedMarker = marker;
        infoWindowView = view;
        mapView.addView(view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void deselectMarkers() {
        if (infoWindowView != null) mapView.removeView(infoWindowView);
        infoWindowView = null;
        selectedMarker = null;
    }

    public List<Marker> getSelectedMarkers() {
        List<Marker> selected = new ArrayList<>();
        if (selectedMarker != null) selected.add(selectedMarker);
        return selected;
    }

    /** The view of the open info window (a child of the MapView), or null when none is open. */
    public View getInfoWindowView() {
        return infoWindowView;
    }

    private View defaultInfoWindow(Marker marker) {
        Context context = mapView.getContext();
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        TextView snippet = new TextView(context);
        snippet.setText(marker.getSnippet());
        box.addView(title);
        box.addView(snippet);
        return box;
    }

    // ---- clicks

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    /** The host's tap on a marker: the marker is selected, which opens its info window. */
    public void performMarkerTap(Marker marker) {
        selectMarker(marker);
    }

    /**
     * The host's tap on the map at a point off any marker: the app's OnMapClickListeners run in the
     * order added until one returns true; if none consumes the tap, the open info window closes.
     */
    public void performMapTap(LatLng point) {
        for (OnMapClickListener listener : new ArrayList<>(mapClickListeners)) {
            if (listener.onMapClick(point)) return;
        }
        deselectMarkers();
    }

    // ---- camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
    }

    /** Moves at once: there is no animation to wait for. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void animateCamera(CameraUpdate update, int durationMs) {
        moveCamera(update);
    }

    /**
     * The camera that shows the whole box inside the MapView less the padding (left, top, right,
     * bottom, in pixels), in the Web Mercator projection with 512 dp tiles. Before the view has a
     * size, the zoom stays as it is and only the target moves to the box's centre.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        double density = mapView.getResources().getDisplayMetrics().density;
        double world = TILE_SIZE_DP * density; // pixels across the world at zoom 0
        double west = mercatorX(bounds.getLonWest());
        double east = mercatorX(bounds.getLonEast());
        double north = mercatorY(bounds.getLatNorth());
        double south = mercatorY(bounds.getLatSouth());
        double width = mapView.getWidth() - padding[0] - padding[2];
        double height = mapView.getHeight() - padding[1] - padding[3];
        double zoom = cameraPosition.zoom;
        if (width > 0 && height > 0) {
            double zoomX = east > west ? log2(width / ((east - west) * world)) : MAX_ZOOM;
            double zoomY = south > north ? log2(height / ((south - north) * world)) : MAX_ZOOM;
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        }
        // the box's centre goes to the centre of the padded area, so the camera's centre shifts
        double scale = world * Math.pow(2, zoom);
        double centerX = (west + east) / 2 - (padding[0] - padding[2]) / 2.0 / scale;
        double centerY = (north + south) / 2 - (padding[1] - padding[3]) / 2.0 / scale;
        return new CameraPosition.Builder()
                .target(new LatLng(latitudeOf(centerY), longitudeOf(centerX)))
                .zoom(zoom)
                .build();
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** 0 at longitude -180, 1 at 180. */
    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    /** 0 at the north edge of the square world, 1 at the south. */
    private static double mercatorY(double latitude) {
        double phi = Math.toRadians(latitude);
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    private static double longitudeOf(double x) {
        return x * 360 - 180;
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
