/*
 * Plain stand-in for the Mapbox navigation UI's launch options
 * (com.mapbox.services.android.navigation.ui.v5.NavigationLauncherOptions), written from the app's calls:
 * keeps what the app sets.
 */
package com.mapbox.services.android.navigation.ui.v5;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.camera.CameraPosition;

/**
 * Keeps only the simulation flag, starting camera and route given to the builder, with unset ones
 * left false or null; the public class carries more launch options than these three.
 */
public final class NavigationLauncherOptions {
    private final boolean shouldSimulateRoute;
    private final CameraPosition initialMapCameraPosition;
    private final DirectionsRoute directionsRoute;

    private NavigationLauncherOptions(Builder builder) {
        this.shouldSimulateRoute = builder.shouldSimulateRoute;
        this.initialMapCameraPosition = builder.initialMapCameraPosition;
        this.directionsRoute = builder.directionsRoute;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean shouldSimulateRoute() {
        return shouldSimulateRoute;
    }

    public CameraPosition initialMapCameraPosition() {
        return initialMapCameraPosition;
    }

    public DirectionsRoute directionsRoute() {
        return directionsRoute;
    }

    public static final class Builder {
        private boolean shouldSimulateRoute;
        private CameraPosition initialMapCameraPosition;
        private DirectionsRoute directionsRoute;

        public Builder shouldSimulateRoute(boolean shouldSimulateRoute) {
            this.shouldSimulateRoute = shouldSimulateRoute;
            return this;
        }

        public Builder initialMapCameraPosition(CameraPosition position) {
            this.initialMapCameraPosition = position;
            return this;
        }

        public Builder directionsRoute(DirectionsRoute route) {
            this.directionsRoute = route;
            return this;
        }

        public NavigationLauncherOptions build() {
            return new NavigationLauncherOptions(this);
        }
    }
}
