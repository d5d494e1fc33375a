/*
 * Plain stand-in for the Mapbox navigation route service
 * (com.mapbox.services.android.navigation.v5.navigation.NavigationRoute), written from the app's calls.
 * No directions server can be asked here: getRoute answers, on the main looper as the real call does,
 * with a real DirectionsResponse (mapbox-sdk-services) holding one route, the straight line from origin
 * to destination: geometry encoded as polyline6 (the precision the app decodes with), distance the
 * great-circle length in meters, duration that length at a plain speed for the profile, one leg, and
 * the request kept as the route's RouteOptions.
 */
package com.mapbox.services.android.navigation.v5.navigation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.api.directions.v5.models.RouteOptions;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class NavigationRoute {
    private static final double EARTH_RADIUS_M = 6371008.8;

    private final RouteOptions routeOptions;

    private NavigationRoute(RouteOptions routeOptions) {
        this.routeOptions = routeOptions;
    }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public void getRoute(Callback<DirectionsResponse> callback) {
        new RouteCall(routeOptions).enqueue(callback);
    }

    /** Meters along the earth's surface between two points (haversine). */
    static double greatCircleMeters(Point a, Point b) {
        double dLat = Math.toRadians(b.latitude() - a.latitude());
        double dLng = Math.toRadians(b.longitude() - a.longitude());
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.latitude())) * Math.cos(Math.toRadians(b.latitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** A plain travelling speed in m/s for the profile. */
    static double speedFor(String profile) {
        if (DirectionsCriteria.PROFILE_WALKING.equals(profile)) return 5 / 3.6;
        if (DirectionsCriteria.PROFILE_CYCLING.equals(profile)) return 15 / 3.6;
        return 40 / 3.6;
    }

    static DirectionsResponse answer(RouteOptions options) {
        List<Point> line = options.coordinates();
        double distance = 0;
        for (int i = 1; i < line.size(); i++) distance += greatCircleMeters(line.get(i - 1), line.get(i));
        double duration = distance / speedFor(options.profile());
        // A real directions response fills each leg with its turn steps and a summary; this single
        // leg has an empty step list and an empty summary.
        RouteLeg leg = RouteLeg.builder()
                .distance(distance)
                .duration(duration)
                .summary("")
                .steps(new ArrayList<LegStep>())
                .build();
        DirectionsRoute route = DirectionsRoute.builder()
                .geometry(LineString.fromLngLats(line).toPolyline(Constants.PRECISION_6))
                .distance(distance)
                .duration(duration)
                .weight(duration)
                .weightName("duration")
                .legs(new ArrayList<>(Collections.singletonList(leg)))
                .voiceLanguage(options.language())
                .routeOptions(options)
                .build();
        return DirectionsResponse.builder()
                .code("Ok")
                .routes(new ArrayList<>(Collections.singletonList(route))) // the builder numbers the routes in place
                .uuid(options.requestUuid())
                .build();
    }

    public static final class Builder {
        private String accessToken;
        private Point origin;
        private Point destination;
        private String profile = DirectionsCriteria.PROFILE_DRIVING_TRAFFIC;
        private Boolean alternatives = false;
        private Locale language;
        private String voiceUnits;

        private Builder(Context context) {
            this.language = context.getResources().getConfiguration().getLocales().get(0);
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder origin(Point origin) {
            this.origin = origin;
            return this;
        }

        public Builder destination(Point destination) {
            this.destination = destination;
            return this;
        }

        public Builder profile(String profile) {
            this.profile = profile;
            return this;
        }

        public Builder alternatives(Boolean alternatives) {
            this.alternatives = alternatives;
            return this;
        }

        public Builder language(Locale language) {
            this.language = language;
            return this;
        }

        public Builder voiceUnits(String voiceUnits) {
            this.voiceUnits = voiceUnits;
            return this;
        }

        /** An access token, an origin and a destination are required. */
        public NavigationRoute build() {
            // The real builder throws a ServicesException for a token that is not a valid Mapbox
            // token; this stub takes any non-empty string and throws IllegalStateException
            // instead.
            if (accessToken == null || accessToken.isEmpty()) {
                throw new IllegalStateException("A route needs a Mapbox access token");
            }
            // The real builder throws a ServicesException when the origin or destination is
            // missing, not IllegalStateException.
            if (origin == null || destination == null) {
                throw new IllegalStateException("A route needs an origin and a destination");
            }
            // The real builder also asks for steps and for voice and banner instructions; these
            // options ask for none of them.
            RouteOptions options = RouteOptions.builder()
                    .baseUrl(Constants.BASE_API_URL)
                    .user(Constants.MAPBOX_USER)
                    .profile(profile)
                    .coordinates(new ArrayList<>(Arrays.asList(origin, destination)))
                    .geometries(DirectionsCriteria.GEOMETRY_POLYLINE6)
                    .alternatives(alternatives)
                    .language(language.toLanguageTag())
                    .voiceUnits(voiceUnits)
                    .accessToken(accessToken)
                    .requestUuid(UUID.randomUUID().toString())
                    .build();
            return new NavigationRoute(options);
        }
    }

    /** The route request as a retrofit Call, answered from answer(). */
    private static final class RouteCall implements Call<DirectionsResponse> {
        private final RouteOptions options;
        private boolean executed;
        private volatile boolean canceled;

        RouteCall(RouteOptions options) {
            this.options = options;
        }

        @Override
        public synchronized Response<DirectionsResponse> execute() throws IOException {
            if (executed) throw new IllegalStateException("Already executed");
            executed = true;
            if (canceled) throw new IOException("Canceled");
            return Response.success(answer(options));
        }

        @Override
        public synchronized void enqueue(final Callback<DirectionsResponse> callback) {
            if (executed) throw new IllegalStateException("Already executed");
            executed = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (canceled) {
                    callback.onFailure(this, new IOException("Canceled"));
                } else {
                    callback.onResponse(this, Response.success(answer(options)));
                }
            });
        }

        @Override
        public synchronized boolean isExecuted() {
            return executed;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public Call<DirectionsResponse> clone() {
            return new RouteCall(options);
        }

        @Override
        public Request request() {
            StringBuilder coordinates = new StringBuilder();
            for (Point p : options.coordinates()) {
                if (coordinates.length() > 0) coordinates.append(';');
                coordinates.append(p.longitude()).append(',').append(p.latitude());
            }
            // A real call's request also carries the query, such as the access token and the
            // geometries; this URL has only the path and the coordinates.
            return new Request.Builder()
                    .url(options.baseUrl() + "/directions/v5/" + options.user() + "/" + options.profile() + "/" + coordinates)
                    .build();
        }

        @Override
        public Timeout timeout() {
            return Timeout.NONE;
        }
    }
}
