/*
 * Plain stand-in for the Mapbox Maps SDK renderer's map-ready callback
 * (com.mapbox.mapboxsdk.maps.OnMapReadyCallback), written from the app's calls.
 */
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
