/*
 * Plain stand-in for the Mapbox Maps SDK renderer's map view (com.mapbox.mapboxsdk.maps.MapView). The
 * real one draws with Android-only native code that Robolectric cannot load; this one is an empty
 * FrameLayout placed from layouts as com.mapbox.mapboxsdk.maps.MapView, written from the app's calls.
 * It hands out its MapboxMap through getMapAsync and holds the info window of the selected marker.
 * The lifecycle calls the app forwards only mark it destroyed at the end.
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MapboxMap mapboxMap;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Answers on the main looper, as the map is ready after this call returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (destroyed) return;
            if (mapboxMap == null) mapboxMap = new MapboxMap(this);
            callback.onMapReady(mapboxMap);
        });
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
