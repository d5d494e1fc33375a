/*
 * Plain stand-in for the Mapbox Maps SDK renderer's coordinate (com.mapbox.mapboxsdk.geometry.LatLng),
 * written from the app's calls: a latitude/longitude pair in degrees, latitude first.
 */
package com.mapbox.mapboxsdk.geometry;

import java.util.Objects;

public class LatLng {
    private double latitude;
    private double longitude;

    public LatLng() {
    }

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    /**
     * The Mapbox class throws IllegalArgumentException for a NaN latitude or one beyond 90 degrees
     * either way; this stub, constructor included, keeps any value.
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLng)) return false;
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(latitude, longitude);
    }

    @Override
    public String toString() {
        return "LatLng [latitude=" + latitude + ", longitude=" + longitude + "]";
    }
}
