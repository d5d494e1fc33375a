/*
 * Plain stand-in for the Mapbox Maps SDK renderer's camera state (com.mapbox.mapboxsdk.camera.CameraPosition),
 * written from the app's calls: where the map looks (target) and how close (zoom).
 */
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class CameraPosition {
    public final LatLng target;
    public final double zoom;

    private CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "CameraPosition [target=" + target + ", zoom=" + zoom + "]";
    }

    public static final class Builder {
        private LatLng target = new LatLng(0, 0);
        private double zoom;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
