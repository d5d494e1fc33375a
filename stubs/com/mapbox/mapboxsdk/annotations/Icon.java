/*
 * Plain stand-in for the Mapbox Maps SDK renderer's marker image (com.mapbox.mapboxsdk.annotations.Icon),
 * written from the app's calls. Nothing is drawn here: the icon is known by the name of the drawable
 * it was made from (e.g. "ic_marker_blue"), which getId() answers.
 */
package com.mapbox.mapboxsdk.annotations;

public class Icon {
    private final String id;

    Icon(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
