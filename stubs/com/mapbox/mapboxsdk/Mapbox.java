/*
 * Plain stand-in for the Mapbox Maps SDK renderer's entry point (com.mapbox.mapboxsdk.Mapbox). The real
 * SDK's map needs Android-only native code that Robolectric cannot load; written from the app's calls.
 * Keeps the access token the app starts the map with.
 */
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {
    private static Mapbox instance;
    private String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) {
            instance = new Mapbox(accessToken);
        } else {
            instance.accessToken = accessToken;
        }
        return instance;
    }

    /** The token given to getInstance, or null before it was called. */
    public static synchronized String getAccessToken() {
        return instance == null ? null : instance.accessToken;
    }
}
