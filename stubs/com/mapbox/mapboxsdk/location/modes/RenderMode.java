/*
 * Plain stand-in for the Mapbox Maps SDK renderer's location puck styles
 * (com.mapbox.mapboxsdk.location.modes.RenderMode), written from the app's calls.
 */
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    private RenderMode() {
    }

    /** A plain dot at the user's location. */
    public static final int NORMAL = 0;
    /** The dot with the heading shown. */
    public static final int COMPASS = 1;
}
