/*
 * Plain stand-in for the Mapbox Maps SDK renderer's location camera modes
 * (com.mapbox.mapboxsdk.location.modes.CameraMode), written from the app's calls.
 */
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    private CameraMode() {
    }

    /** The camera is not moved by the user's location. */
    public static final int NONE = 0;
    /** The camera follows the user's location. */
    public static final int TRACKING = 1;
}
