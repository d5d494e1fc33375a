/*
 * Plain stand-in for the Mapbox Maps SDK renderer's error for a bounding box that cannot be built
 * (com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException), written from the app's calls.
 */
package com.mapbox.mapboxsdk.exceptions;

public class InvalidLatLngBoundsException extends RuntimeException {
    public InvalidLatLngBoundsException(int distinctPoints) {
        super("Cannot create a LatLngBounds from " + distinctPoints + " distinct point(s); at least 2 are needed");
    }
}
