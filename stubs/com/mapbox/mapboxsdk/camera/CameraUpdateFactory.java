/*
 * Plain stand-in for the Mapbox Maps SDK renderer's camera changes (com.mapbox.mapboxsdk.camera.CameraUpdateFactory),
 * written from the app's calls.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, double zoom) {
        return new CameraUpdate(new LatLng(latLng.getLatitude(), latLng.getLongitude()), zoom);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position.target, position.zoom);
    }
}
