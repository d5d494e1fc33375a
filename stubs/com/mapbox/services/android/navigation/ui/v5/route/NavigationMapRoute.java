/*
 * Plain stand-in for the Mapbox navigation UI's route layer on the map
 * (com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute), written from the app's calls.
 * Nothing is drawn: it keeps the routes shown (the first is the primary one) and the app's selection
 * listener. performRouteTap(index) is the host's tap on a shown route: that route becomes the primary
 * one and the listener is told.
 */
package com.mapbox.services.android.navigation.ui.v5.route;

import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.List;

public class NavigationMapRoute {
    private final List<DirectionsRoute> routes = new ArrayList<>();
    private OnRouteSelectionChangeListener listener;

    public NavigationMapRoute(MapView mapView, MapboxMap mapboxMap) {
    }

    /** Shows these routes in place of the ones shown before. */
    public void addRoutes(List<DirectionsRoute> directionsRoutes) {
        routes.clear();
        routes.addAll(directionsRoutes);
    }

    public void setOnRouteSelectionChangeListener(OnRouteSelectionChangeListener listener) {
        this.listener = listener;
    }

    /** The routes shown, the primary one first. */
    public List<DirectionsRoute> getRoutes() {
        return new ArrayList<>(routes);
    }

    /** The host's tap on the shown route at this index: it becomes primary and the listener is told. */
    public void performRouteTap(int index) {
        if (index <= 0 || index >= routes.size()) return;
        DirectionsRoute chosen = routes.remove(index);
        routes.add(0, chosen);
        if (listener != null) listener.onNewPrimaryRouteSelected(chosen);
    }
}
