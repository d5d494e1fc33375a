/*
 * Plain stand-in for the Mapbox Maps SDK renderer's map style (com.mapbox.mapboxsdk.maps.Style), written
 * from the app's calls. No style is fetched: a style is loaded as soon as MapboxMap.setStyle is asked.
 */
package com.mapbox.mapboxsdk.maps;

public class Style {
    private final String uri;
    private boolean fullyLoaded;

    Style(Builder builder) {
        this.uri = builder.uri;
    }

    void markLoaded() {
        fullyLoaded = true;
    }

    /** The style URL the app asked for, e.g. "mapbox://styles/mapbox/streets-v11". */
    public String getUri() {
        return uri;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }

    public static class Builder {
        private String uri;

        public Builder fromUrl(String url) {
            this.uri = url;
            return this;
        }
    }
}
