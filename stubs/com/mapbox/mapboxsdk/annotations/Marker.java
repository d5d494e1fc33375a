/*
 * Plain stand-in for the Mapbox Maps SDK renderer's marker (com.mapbox.mapboxsdk.annotations.Marker),
 * written from the app's calls: a point on the map with a title, snippet and icon. Nothing is drawn;
 * MapboxMap keeps the markers (getMarkers) and shows their info windows when they are selected.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Marker {
    private LatLng position;
    private String title;
    private String snippet;
    private final Icon icon;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /** The icon given in MarkerOptions, or null for the default marker. */
    public Icon getIcon() {
        return icon;
    }
}
