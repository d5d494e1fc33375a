/*
 * Plain stand-in for the Mapbox navigation UI's route-choice callback
 * (com.mapbox.services.android.navigation.ui.v5.route.OnRouteSelectionChangeListener), written from the app's calls.
 */
package com.mapbox.services.android.navigation.ui.v5.route;

import com.mapbox.api.directions.v5.models.DirectionsRoute;

public interface OnRouteSelectionChangeListener {
    void onNewPrimaryRouteSelected(DirectionsRoute directionsRoute);
}
