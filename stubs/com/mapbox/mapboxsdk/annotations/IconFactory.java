/*
 * Plain stand-in for the Mapbox Maps SDK renderer's icon maker (com.mapbox.mapboxsdk.annotations.IconFactory),
 * written from the app's calls: an Icon per drawable resource, named after the resource.
 */
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

public final class IconFactory {
    private final Context context;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static IconFactory getInstance(Context context) {
        return new IconFactory(context.getApplicationContext());
    }

    /** Throws Resources.NotFoundException when the drawable does not exist, as loading it would. */
    public Icon fromResource(int resourceId) {
        return new Icon(context.getResources().getResourceEntryName(resourceId));
    }
}
