/*
 * Plain stand-in for the Mapbox Maps SDK renderer's line (com.mapbox.mapboxsdk.annotations.Polyline),
 * written from the app's calls: its points, colour and width are kept; nothing is drawn.
 */
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<LatLng> points = new ArrayList<>();
    private final int color;
    private final float width;

    public Polyline(PolylineOptions options) {
        this.color = options.getColor();
        this.width = options.getWidth();
    }

    public void setPoints(List<LatLng> points) {
        this.points.clear();
        this.points.addAll(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
