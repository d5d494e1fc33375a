/*
 * Plain stand-in for the Mapbox Maps SDK renderer's bounding box (com.mapbox.mapboxsdk.geometry.LatLngBounds),
 * written from the app's calls: the smallest box holding the points given to the Builder.
 */
package com.mapbox.mapboxsdk.geometry;

import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LatLngBounds {
    private final double latNorth;
    private final double lonEast;
    private final double latSouth;
    private final double lonWest;

    private LatLngBounds(double latNorth, double lonEast, double latSouth, double lonWest) {
        this.latNorth = latNorth;
        this.lonEast = lonEast;
        this.latSouth = latSouth;
        this.lonWest = lonWest;
    }

    public double getLatNorth() {
        return latNorth;
    }

    public double getLatSouth() {
        return latSouth;
    }

    public double getLonEast() {
        return lonEast;
    }

    public double getLonWest() {
        return lonWest;
    }

    public static final class Builder {
        private final List<LatLng> latLngs = new ArrayList<>();

        public Builder includes(List<LatLng> points) {
            latLngs.addAll(points);
            return this;
        }

        /** A box needs at least two distinct points; fewer throw InvalidLatLngBoundsException. */
        public LatLngBounds build() {
            // The Mapbox Builder counts every point given, so two equal points pass there; this
            // stub counts distinct points and throws for them.
            Set<LatLng> distinct = new LinkedHashSet<>(latLngs);
            if (distinct.size() < 2) {
                throw new InvalidLatLngBoundsException(distinct.size());
            }
            double north = -90, south = 90, east = -180, west = 180;
            for (LatLng p : distinct) {
                north = Math.max(north, p.getLatitude());
                south = Math.min(south, p.getLatitude());
                east = Math.max(east, p.getLongitude());
                west = Math.min(west, p.getLongitude());
            }
            return new LatLngBounds(north, east, south, west);
        }
    }
}
