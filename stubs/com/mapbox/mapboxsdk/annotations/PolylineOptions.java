/*
 * Plain stand-in for the Mapbox Maps SDK renderer's line description (com.mapbox.mapboxsdk.annotations.PolylineOptions),
 * written from the app's calls: what MapboxMap.addPolyline puts on the map.
 */
package com.mapbox.mapboxsdk.annotations;

public class PolylineOptions {
    private int color = 0xFF000000;
    private float width = 10;

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
