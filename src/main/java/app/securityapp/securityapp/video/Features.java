package app.securityapp.securityapp.video;

import android.app.Activity;

/**
 * Kept by the live video screens for the screen that shows them. Callers only create it.
 */
public class Features {

    private final Activity activity;

    public Features(Activity activity) {
        this.activity = activity;
    }
}
