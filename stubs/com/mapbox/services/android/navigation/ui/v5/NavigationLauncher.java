/*
 * Plain stand-in for the Mapbox navigation UI's turn-by-turn screen launcher
 * (com.mapbox.services.android.navigation.ui.v5.NavigationLauncher), written from the app's calls. The
 * navigation screen cannot be had here: starting navigation only records the options it was asked
 * with (getLastOptions), for the host to read.
 */
package com.mapbox.services.android.navigation.ui.v5;

import android.app.Activity;

public final class NavigationLauncher {
    private static NavigationLauncherOptions lastOptions;

    private NavigationLauncher() {
    }

    public static synchronized void startNavigation(Activity activity, NavigationLauncherOptions options) {
        lastOptions = options;
    }

    /** The options of the last startNavigation, or null when navigation was never started. */
    public static synchronized NavigationLauncherOptions getLastOptions() {
        return lastOptions;
    }
}
