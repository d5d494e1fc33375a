/*
 * Plain stand-in for the Mapbox Maps SDK renderer's camera change (com.mapbox.mapboxsdk.camera.CameraUpdate),
 * written from the app's calls: a new target and/or zoom, applied by MapboxMap's camera methods.
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraUpdate {
    private final LatLng target;
    private final Double zoom;

    CameraUpdate(LatLng target, Double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    /** The camera after this change: what it sets, the rest kept from current. */
    public CameraPosition applyTo(CameraPosition current) {
        return new CameraPosition.Builder()
                .target(target != null ? target : current.target)
                .zoom(zoom != null ? zoom : current.zoom)
                .build();
    }
}
