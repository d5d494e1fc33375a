/*
 * Plain stand-in for the Mapbox Maps SDK renderer's user-location layer
 * (com.mapbox.mapboxsdk.location.LocationComponent), written from the app's calls. Nothing is drawn
 * and the camera is not moved by it: it keeps how the app set it up (activated with a loaded style,
 * enabled, camera and render modes). A LocationEngine given at activation is not used.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponent {
    private boolean activated;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;

    public LocationComponent() {
    }

    public void activateLocationComponent(Context context, Style style) {
        activateLocationComponent(context, style, null);
    }

    /** The style must have loaded (the app activates from an OnStyleLoaded callback). */
    public void activateLocationComponent(Context context, Style style, LocationEngine locationEngine) {
        if (style == null || !style.isFullyLoaded()) {
            throw new IllegalStateException("The style has not loaded yet");
        }
        this.activated = true;
    }

    public void setLocationComponentEnabled(boolean enabled) {
        checkActivated();
        this.enabled = enabled;
    }

    public void setCameraMode(int cameraMode) {
        checkActivated();
        this.cameraMode = cameraMode;
    }

    public void setRenderMode(int renderMode) {
        checkActivated();
        this.renderMode = renderMode;
    }

    public boolean isLocationComponentActivated() {
        return activated;
    }

    public boolean isLocationComponentEnabled() {
        return enabled;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public int getRenderMode() {
        return renderMode;
    }

    private void checkActivated() {
        if (!activated) {
            throw new IllegalStateException("activateLocationComponent must be called first");
        }
    }
}
