/*
 * Shows one reported incident on a Mapbox map and routes the device to it. It reads the incident's
 * details and coordinates from the launching intent and waits for location permission, retrying if
 * it is missing. It then sets up the location engine, the location component, the route layer and
 * the info window, and waits for a first device fix. Control moves through posted Runnables:
 * initMap prepares the map, and initCoords polls until LastLocationCallback has stored
 * currentLocation, then requests routes and adds the destination marker. Once a route arrives, the
 * navigate menu action starts turn-by-turn navigation. The marker's info window shows the
 * reporter's avatar, note, photo, audio clip and video.
 */
package app.securityapp.securityapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.SimplifiedCallback;
import app.securityapp.securityapp.util.Utils;
import app.securityapp.securityapp.video.VideoActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.api.directions.v5.DirectionsCriteria;
import com.mapbox.api.directions.v5.models.DirectionsResponse;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.core.constants.Constants;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncher;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncherOptions;
import com.mapbox.services.android.navigation.ui.v5.route.NavigationMapRoute;
import com.mapbox.services.android.navigation.ui.v5.route.OnRouteSelectionChangeListener;
import com.mapbox.services.android.navigation.v5.navigation.NavigationRoute;
import com.mapbox.services.android.navigation.v5.utils.LocaleUtils;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import me.relex.photodraweeview.PhotoDraweeView;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Acts as its own map-ready, route-selection and location-permission listener, so the Mapbox
 * callbacks arrive in onMapReady, onNewPrimaryRouteSelected and onPermissionResult below.
 */
public class Ecu911AsistanceActivity
extends AppCompatActivity
implements OnMapReadyCallback, OnRouteSelectionChangeListener, PermissionsListener {
    /**
     * Matched in onRequestPermissionsResult to tell the call-permission answer apart from location
     * results.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;
    /**
     * Retry period for initMap while location permission is still missing.
     */
    private static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;
    /**
     * One shared instance is passed to requestLocationUpdates and getLastLocation, so the same
     * object can later be handed to removeLocationUpdates in onPause, onStop and onDestroy.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Lets onLocationFound move the camera on the first fix only; later fixes only update
     * currentLocation.
     */
    private boolean locationFound;
    private NavigationMapRoute mapRoute;
    private LocationEngine locationEngine;
    private MapView mapView;
    private PermissionsManager permissionsManager;
    private ProgressDialog progressDialog;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500L;
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000L;
    private static final int CAMERA_ANIMATION_DURATION = 1000;
    private static final int DEFAULT_CAMERA_ZOOM = 14;
    /**
     * Created with the activity on the main thread, so every runnable posted here may touch the
     * map and the views.
     */
    private Handler handler = new Handler();
    /**
     * Re-checks permission on each run and re-posts itself every second until it is granted. The
     * setup runs inside getStyle so the location component is activated against a loaded style.
     */
    Runnable initMap =  new Runnable() {
        public void run() {

            if (PermissionsManager.areLocationPermissionsGranted(Ecu911AsistanceActivity.this)) {
                mapboxMap.getStyle(style -> {
                    initializeLocationEngine();
                    enableLocationComponent(style);

                    initializeMapRoute();
                    // The adapter is installed before initCoords adds and selects the marker, so
                    // the marker's popup uses the custom media view.
                    infoWindow = new CustomInfoWindow(getApplicationContext());
                    mapboxMap.setInfoWindowAdapter(infoWindow);
                    // The route request needs an origin, so initCoords is scheduled to poll for
                    // the first fix instead of fetching at once.
                    handler.postDelayed(initCoords,500);
                });
            }else{
                handler.postDelayed(initMap,DEFAULT_INTERVAL_IN_MILLISECONDS);
            }
        }
    };
    /**
     * Becomes true only after a response with at least one route; the navigate menu action checks
     * it.
     */
    private Boolean navigation_enabled = false;
    /**
     * Null until the first fix. After that, every fix from LastLocationCallback overwrites it, and
     * fetchRoute uses it as the route origin.
     */
    private Point currentLocation = null;
    private MapboxMap mapboxMap = null;
    /**
     * The same destination as destinationCoord, built as a GeoJSON Point, which takes longitude
     * before latitude.
     */
    private Point destinationPosition;
    private LatLng destinationCoord = null;
    private Marker destinationMarker;
    private DirectionsRoute route;
    private LocaleUtils localeUtils;
    /**
     * Polls every 500 ms until a fix exists, then runs once and stops re-posting. The marker's
     * zoom-17 camera move happens at once. The route-fitting camera move comes later, when the
     * asynchronous route response arrives.
     */
    private Runnable initCoords = new Runnable() {
        public void run() {
            if(currentLocation!=null){
                fetchRoute(destinationPosition);
                addDestinationMarker();
            }else{
                handler.postDelayed(initCoords,500);
            }
        }
    };
    private Boolean is_playing = false;
    /**
     * Optional extras keep these empty-string defaults when absent or null, and the info window
     * hides the matching section when a value is empty.
     */
    private String avatar = "";
    private String type = "";
    private String name = "";
    private String description = "";
    private String created = "";
    private String phone = "";
    private String filename = "";
    private String image = "";
    private String video = "";
    private String nota = "";
    /**
     * Base URLs read from resources in onCreate. File names are appended to them by plain string
     * concatenation.
     */
    private String audio_url = "";
    private String images_url = "";
    private String video_url = "";
    /**
     * Only the id and token are filled in, both taken from the stored session.
     */
    private User usuario = new User();
    private MediaPlayer player;
    /**
     * Kept in a field so onDestroy can release the audio player it owns.
     */
    private CustomInfoWindow infoWindow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox must be initialised with the access token before setContentView inflates the
        // MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));
        setContentView(R.layout.activity_ecu911_asistance);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Any exception while reading the extras ends the activity. A missing bundle, or a missing
        // or non-numeric lat or lng, can each throw here. finish() only schedules the close, so
        // the statements after the catch still run.
        try {
            type = bundle.getString("type");
            name = bundle.getString("name");
            description = bundle.getString("description");
            phone = bundle.getString("phone");
            created = bundle.getString("created");

            // Each optional extra replaces its default only when the key exists and its value is
            // non-null.
            if(getIntent().hasExtra("avatar")){
                if(bundle.getString("avatar")!=null){
                    avatar = bundle.getString("avatar");
                }
            }

            if(getIntent().hasExtra("nota")){
                if(bundle.getString("nota")!=null){
                    nota = bundle.getString("nota");
                }
            }

            if(getIntent().hasExtra("filename")){
                if(bundle.getString("filename")!=null){
                    filename = bundle.getString("filename");
                }
            }

            if(getIntent().hasExtra("image")){
                if(bundle.getString("image")!=null){
                    image = bundle.getString("image");
                }
            }

            if(getIntent().hasExtra("video")){
                if(bundle.getString("video")!=null){
                    video = bundle.getString("video");
                }
            }
            // Coordinates arrive as strings, for example "-2.19" parses to -2.19. Point.fromLngLat
            // takes longitude first, hence the swapped order on the next lines.
            double lat = Double.parseDouble(bundle.getString("lat"));
            double lng = Double.parseDouble(bundle.getString("lng"));
            destinationCoord = new LatLng(lat,lng);
            destinationPosition = Point.fromLngLat(destinationCoord.getLongitude(), destinationCoord.getLatitude());
        }catch (Exception e){
            finish();
        }

        setTitle(name);

        // The full-screen photo viewer stays hidden until the info window's photo is tapped.
        mPhotoDraweeView = (PhotoDraweeView) findViewById(R.id.photo_drawee_view);
        mPhotoDraweeView.setVisibility(View.GONE);

        audio_url = getResources().getString(R.string.audio_url);
        video_url = getResources().getString(R.string.videos_url);

        // session manager
        session = new SessionManager(getApplicationContext());
        // The session map is read by the keys "id" and "token"; no other field is taken from it.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        images_url = getResources().getString(R.string.images_url);

        localeUtils = new LocaleUtils();
        // Configura la vista del mapa
        mapView = findViewById(R.id.mapView);
        // MapView needs each activity lifecycle call forwarded to it. This is the onCreate step;
        // the others follow in onStart through onDestroy.
        mapView.onCreate(savedInstanceState);
        // The map arrives asynchronously in onMapReady.
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(final MapboxMap map) {
        // Stored before the style loads so initMap and the route and marker code can reach it.
        mapboxMap = map;
        map.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), style -> {
            if (PermissionsManager.areLocationPermissionsGranted(this)) {// Already granted, start initializing the loc engine and the location component
                // With permission already held, setup is deferred by 100 ms through the handler,
                // not run inline.
                handler.postDelayed(initMap,100);
            } else {// Request permissions, which will trigger initialization
                // Kept in a field so onRequestPermissionsResult can forward the system answer to
                // it. The outcome then comes back through onPermissionResult.
                permissionsManager = new PermissionsManager(this);
                permissionsManager.requestLocationPermissions(this);
            }
        });
    }

    /**
     * The library picks the engine. The shared callback gets both the periodic updates and the
     * one-shot last known location, so a cached fix can set currentLocation before the first live
     * update.
     */
    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(this);
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    /**
     * NavigationMapRoute draws the fetched routes and reports a tapped alternative through
     * onNewPrimaryRouteSelected.
     */
    private void initializeMapRoute() {
        mapRoute = new NavigationMapRoute(mapView, mapboxMap);
        mapRoute.setOnRouteSelectionChangeListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_navegar, menu);
        return true;
    }

    /**
     * Requests a fix every 1000 ms at high accuracy, accepting updates as often as every 500 ms.
     * onResume rebuilds the same request.
     */
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    @SuppressWarnings({"MissingPermission"})
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
            // Activation needs a loaded style and granted permission. The warning is suppressed
            // because initMap checks permission before calling this. The camera then follows the
            // user with compass bearing.
            LocationComponent locationComponent = mapboxMap.getLocationComponent();
            locationComponent.activateLocationComponent(this, loadedMapStyle);

            locationComponent.setLocationComponentEnabled(true);
            locationComponent.setCameraMode(CameraMode.TRACKING);
            locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When the application holds no main-activity reference, MainActivity is started
                // before finishing, so closing this screen leads back to it.
                CSEDnet aCD = (CSEDnet) getApplication();
                if(aCD.mainActivity == null){
                    startActivity(new Intent(getApplicationContext(),MainActivity.class));
                }
                finish();
                return true;
            case R.id.action_navegar:
                // Until fetchRoute has stored a route, the action only shows a wait-and-retry
                // toast.
                if(navigation_enabled){
                    NavigationLauncherOptions.Builder optionsBuilder = NavigationLauncherOptions.builder()
                    .shouldSimulateRoute(getShouldSimulateRouteFromSharedPreferences());

                    // Navigation opens centred on the destination at zoom 16, using the route held
                    // in route, which may be an alternative the user tapped.
                    CameraPosition initialPosition = new CameraPosition.Builder()
                            .target(new LatLng(destinationCoord.getLatitude(), destinationCoord.getLongitude()))
                            .zoom(16)
                            .build();
                    optionsBuilder.initialMapCameraPosition(initialPosition);
                    optionsBuilder.directionsRoute(route);
                    NavigationLauncher.startNavigation(this, optionsBuilder.build());
                }else{
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.wait_and_try_again),Toast.LENGTH_SHORT).show();
                }
            // Both branches of the navigate case fall through to here and end with the result of
            // super.
            default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decodes the route geometry as a precision-6 polyline, collects its points as LatLng and
     * animates the camera to fit them. At least two points are needed for bounds. If build() still
     * rejects them, an error toast is shown instead.
     */
    public void boundCameraToRoute() {
        if (route != null) {
            List<Point> routeCoords = LineString.fromPolyline(route.geometry(), Constants.PRECISION_6).coordinates();
            List<LatLng> bboxPoints = new ArrayList<>();
            for (Point point : routeCoords) {
                bboxPoints.add(new LatLng(point.latitude(), point.longitude()));
            }
            if (bboxPoints.size() > 1) {
                try {
                    LatLngBounds bounds = new LatLngBounds.Builder().includes(bboxPoints).build();
                    // left, top, right, bottom
                    animateCameraBbox(bounds, CAMERA_ANIMATION_DURATION, new int[]{50,0,50,100});
                } catch (InvalidLatLngBoundsException exception) {
                    Toast.makeText(this, R.string.error_valid_route_not_found, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * getCameraForLatLngBounds works out a camera that fits the bounds inside the given padding.
     * That position is then animated over animationTime milliseconds.
     */
    private void animateCameraBbox(LatLngBounds bounds, int animationTime, int[] padding) {
        CameraPosition position = mapboxMap.getCameraForLatLngBounds(bounds, padding);
        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), animationTime);
    }

    /**
     * Runs on every fix, but only the first one centres the camera, at zoom 14.
     */
    void onLocationFound(Location location) {
        if (!locationFound) {
            animateCamera(new LatLng(location.getLatitude(), location.getLongitude()));
            locationFound = true;
        }
    }

    private void animateCamera(LatLng point) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(point, DEFAULT_CAMERA_ZOOM), CAMERA_ANIMATION_DURATION);
    }

    /**
     * Defaults to false, real navigation, when the preference was never set.
     */
    private boolean getShouldSimulateRouteFromSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.simulate_route_key), false);
    }

    /**
     * Falls back to the driving-with-traffic profile when no profile is stored.
     */
    private String getRouteProfileFromSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.route_profile_key), DirectionsCriteria.PROFILE_DRIVING_TRAFFIC);
    }

    /**
     * A stored value equal to the default-locale resource means no explicit choice was made, so
     * the device locale is inferred. Otherwise the stored string becomes the language, for example
     * "es" gives new Locale("es").
     */
    private Locale getLanguageFromSharedPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultLocale = getString(R.string.default_locale);
        String preferredLocale = preferences.getString(getString(R.string.language_key), defaultLocale);
        if (preferredLocale.equals(defaultLocale)) {
            return localeUtils.inferDeviceLocale(this);
        }
        return new Locale(preferredLocale);
    }

    /**
     * Same scheme as the language: the default marker string means the unit type is derived from
     * the device locale, and any other stored value is used as is.
     */
    private String getUnitTypeFromSharedPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String defaultUnitType = getString(R.string.default_unit_type);
        String preferredUnitType = preferences.getString(getString(R.string.unit_type_key), defaultUnitType);
        if (preferredUnitType.equals(defaultUnitType)) {
            return localeUtils.getUnitTypeForDeviceLocale(this);
        }
        return preferredUnitType;
    }

    /**
     * Sets the spoken-instruction language and units on the route request before it is built.
     */
    private void setFieldsFromSharedPreferences(@NonNull NavigationRoute.Builder builder) {
        builder.language(getLanguageFromSharedPreferences())
                .voiceUnits(getUnitTypeFromSharedPreferences());
    }

    /**
     * A response counts only when it has a body with at least one route, which protects the get(0)
     * in fetchRoute.
     */
    private boolean validRouteResponse(Response<DirectionsResponse> response) {
        return response.body() != null && !response.body().routes().isEmpty();
    }

    /**
     * Needs currentLocation to be non-null; initCoords guarantees this before calling.
     * Alternatives are requested so that several routes can be drawn. The first one becomes the
     * primary route and enables navigation. A response without routes changes nothing, and
     * navigation stays disabled.
     */
    private void fetchRoute(Point destination) {
        final NavigationRoute.Builder builder = NavigationRoute.builder(this)
                .accessToken(Mapbox.getAccessToken())
                .origin(currentLocation)
                .destination(destination)
                .profile(getRouteProfileFromSharedPreferences())
                .alternatives(true);
        setFieldsFromSharedPreferences(builder);
        builder.build().getRoute(new SimplifiedCallback() {
            @Override
            public void onResponse(Call<DirectionsResponse> call, Response<DirectionsResponse> response) {
                if (validRouteResponse(response)) {
                    route = response.body().routes().get(0);
                    navigation_enabled = true;
                    mapRoute.addRoutes(response.body().routes());
                    boundCameraToRoute();
                }
            }
        });
    }

    @Override
    public void onNewPrimaryRouteSelected(DirectionsRoute directionsRoute) {
        route = directionsRoute;
    }

    /**
     * The marker is titled with the description and uses getSnippet as its text. Selecting it
     * right away opens the popup built by CustomInfoWindow, and the camera then zooms to 17 on the
     * destination.
     */
    public void addDestinationMarker() {
        IconFactory iconFactory = IconFactory.getInstance(getApplicationContext());
        Icon icon = iconFactory.fromResource(R.drawable.ic_marker_blue);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(destinationCoord.getLatitude(),destinationCoord.getLongitude()))
                .icon(icon)
                .title(description)
                .snippet(getSnippet());
        destinationMarker = mapboxMap.addMarker(markerOptions);
        mapboxMap.selectMarker(destinationMarker);
        mapboxMap.animateCamera(CameraUpdateFactory
                .newLatLngZoom(new LatLng(destinationCoord.getLatitude(),destinationCoord.getLongitude()), 17));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // permissionsManager exists only when this activity asked for location, so location
        // answers reach it only in that case.
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        switch (requestCode) {

            // Only the CALL_PHONE request code is handled in this switch; location results go to
            // the permissions manager above. An empty result array counts as a denial.
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // El permiso ha sido concedido!. Ahora puede realizar la llamada
                    Toast.makeText(this,"Ya puede llamar",Toast.LENGTH_SHORT).show();
                } else {
                    // Debe aprobar el permiso para poder realizar la llamada
                    Toast.makeText(this,"Debe aprobar el permiso para poder llamar",Toast.LENGTH_SHORT).show();
                }
                return;
            }
        }
    }

    /**
     * Shows a non-cancelable, indeterminate spinner on a transparent window and keeps it in
     * progressDialog.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this,R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Parses created as "yyyy-MM-dd HH:mm:ss" in the device's default zone, whatever the variable
     * name says. It renders the time relative to now with one-second resolution, for example a
     * value five minutes old gives "5 minutes ago". A note adds a "NOTA: " line before it. An
     * unparseable date is logged and yields an empty snippet.
     */
    private String getSnippet(){
        String snippet = "";
        Date now = new Date();
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone gmtZone = TimeZone.getDefault();
        format.setTimeZone(gmtZone);
        try {
            Date thenDate = format.parse(created);
            long time = thenDate.getTime();
            CharSequence friendlyTime = DateUtils.getRelativeTimeSpanString(time, now.getTime(), 1000);
            if(nota.equals("")){
                snippet = friendlyTime.toString();
            }else{
                snippet = "NOTA: " + nota + "\n" + friendlyTime.toString();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("ParseException", e.getMessage());
        }
        return snippet;
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    @SuppressWarnings("MissingPermission")
    @Override
    protected void onStart() {
        super.onStart();
        // Forwarded so the MapView follows the activity lifecycle.
        mapView.onStart();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @SuppressWarnings("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The engine exists only after initMap has run, so updates resume only once setup is done,
        // using the same callback object.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // Stops location updates while the screen is not visible; onResume restarts them.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.onStop();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        // Removes a pending initCoords so it cannot fetch a route or add a marker after the
        // activity is gone.
        handler.removeCallbacks(initCoords);
        if (infoWindow != null) {
            // Stops the audio timer and frees the info window's MediaPlayer, if one was created.
            infoWindow.releasePlayer();
        }
    }

    @Override
    public void onPermissionResult(boolean granted) {
        // After a grant, setup runs through initMap 500 ms later. After a denial, only a toast
        // appears, and neither a route nor a marker is added.
        if (granted) {
            // Permission sensitive logic called here, such as activating the user location component
            handler.postDelayed(initMap,500);
        } else {
            Toast.makeText(this, getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from LastLocationCallback on each successful fix; the latest fix wins.
     */
    void updateCurrentLocation(Point location) {
        currentLocation = location;
    }

    /**
     * Static and holding the activity weakly, so a location callback still pending with the engine
     * does not keep a destroyed activity in memory.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<Ecu911AsistanceActivity> activityWeakReference;

        LastLocationCallback(Ecu911AsistanceActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            Ecu911AsistanceActivity activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();
                // A result can carry no location, for example before any fix exists. That case is
                // skipped, and initCoords keeps polling.
                if (location == null) {
                    return;
                }
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
                activity.onLocationFound(location);
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; currentLocation keeps its previous value.
            Timber.e(exception);
        }
    }

    SessionManager session;
    PhotoDraweeView mPhotoDraweeView;

    /**
     * Builds the marker popup each time the map asks for it. The audio player and its timing
     * fields live on the adapter, not on the view, so they outlast the view they drive.
     */
    class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater layoutInflater;
        /**
         * Separate from the activity's handler and replaced on each getInfoWindow call. It drives
         * the audio timer and the video-thumbnail post, and releasePlayer clears only the latest
         * one.
         */
        private Handler handler;
        private boolean _playing = false;
        private Runnable showVideoThumbnail;
        private MediaPlayer mPlayer;

        /**
         * Together these track elapsed playback. updatedTime keeps its value across a pause, and
         * startHTime is back-dated on resume so the count continues.
         */
        private long startHTime = 0L ;
        private long updatedTime = 0L ;

        private CustomInfoWindow(Context aContext) {
            this.layoutInflater = LayoutInflater.from(aContext);
        }

        /**
         * Clears the playing flag so the timer stops re-posting, drops every pending handler
         * message and frees the player. Each step checks for null, so it can run before any
         * playback has started.
         */
        private void releasePlayer() {
            _playing = false;
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
        }

        @Override
        public View getInfoWindow(Marker marker) {

            // A new holder per call; the click listeners and runnables below capture it.
            ViewHolder holder = new ViewHolder();

            // Inflated without a parent; the map's info window host shows the returned view.
            View view = layoutInflater.inflate(R.layout.infowindow_media, null);

            holder.textWrapper = (RelativeLayout) view.findViewById(R.id.textWrapper);
            holder.imageWrapper = (RelativeLayout) view.findViewById(R.id.imageWrapper);
            holder.audio_layout = (RelativeLayout) view.findViewById(R.id.audio_layout);
            holder.video_layout = (RelativeLayout) view.findViewById(R.id.video_layout);

            // setting the view
            holder.avatar = (CircularImageView) view.findViewById(R.id.avatar);
            holder.name = (TextView) view.findViewById(R.id.name);
            holder.description = (TextView) view.findViewById(R.id.description);
            holder.created = (TextView) view.findViewById(R.id.created);
            holder.text = (TextView) view.findViewById(R.id.text);
            holder.photo = (ImageView) view.findViewById(R.id.image);
            holder.audio_play1 = (ImageView) view.findViewById(R.id.audio_play1);
            holder.audio_wave1 = (ImageView) view.findViewById(R.id.audio_wave1);
            holder.audio_time1 = (TextView) view.findViewById(R.id.audio_time1);
            holder.audio_seekbar1 = (SeekBar) view.findViewById(R.id.audio_seekbar1);
            holder.video_view = (VideoView) view.findViewById(R.id.video_view);
            holder.video_icon = (ImageView) view.findViewById(R.id.video_icon);
            holder.video_play = (ImageView) view.findViewById(R.id.video_play);
            holder.video_fullscreen = (ImageView) view.findViewById(R.id.video_fullscreen);
            holder.thumbnail1 = (ImageView) view.findViewById(R.id.thumbnail1);
            holder.video_loading = (ProgressBar) view.findViewById(R.id.video_loading);

            handler = new Handler();

            // Loaded only when an avatar name exists. A placeholder shows while loading and an
            // account icon on error.
            if(!avatar.isEmpty()){
                Picasso.get()
                        .load(images_url+avatar)
                        .placeholder(R.drawable.ic_timelapse_white_48dp)
                        .error(R.drawable.ic_account_circle_black_48dp)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            }
            holder.name.setText(name);
            holder.created.setText(Utils.timeAgo(created));
            // muestra la nota solo si existe
            if(!nota.isEmpty()){
                holder.text.setText(nota);
            }else{
                // oculta el campo text layout
                holder.text.setVisibility(View.GONE);
            }

            // Without an image the whole photo area is hidden, which also makes its click listener
            // below unreachable.
            if(!image.isEmpty()){
                Picasso.get()
                        .load(images_url+image)
                        .placeholder(R.drawable.placeholder)
                        .error(R.drawable.placeholder)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.photo);
            }else{
                holder.imageWrapper.setVisibility(View.GONE);
            }
            // Without a sound file the audio row is hidden in the same way. With one, the first
            // tap prepares audio_url + filename and starts it once prepared; later taps pause and
            // resume it, while the time and the bar follow the playback.
            if(!filename.isEmpty()){
                // Re-posts itself every 50 ms while _playing. It shows the elapsed time as mm:ss
                // and the bar as a percent of the duration. For example, 75,300 ms gives 75 s,
                // shown as "01:15", and with a 150,000 ms clip the bar is at 50. The duration
                // check avoids a division by zero.
                Runnable playing = new Runnable() {
                    public void run() {
                        updatedTime = SystemClock.uptimeMillis() - startHTime;
                        int seconds = (int) (updatedTime / 1000);
                        holder.audio_time1.setText(String.format("%02d", seconds / 60) + ":" + String.format("%02d", seconds % 60));
                        if (mPlayer.getDuration() > 0) holder.audio_seekbar1.setProgress((int) (updatedTime * 100 / mPlayer.getDuration()));
                        if (_playing) handler.postDelayed(this, 50);
                    }
                };
                holder.audio_play1.setOnClickListener(v -> {
                    if (mPlayer == null) {
                        try {
                            mPlayer = new MediaPlayer();
                            mPlayer.setDataSource(audio_url+filename);
                            // Preparing is asynchronous, so readiness is handled by simulating a
                            // tap. mPlayer now exists and is not playing, so that tap takes the
                            // start branch below.
                            mPlayer.setOnPreparedListener(mediaPlayer -> holder.audio_play1.performClick());
                            // At the end, the elapsed time resets to 0 and the bar shows full. The
                            // next tap starts the player again from the beginning.
                            mPlayer.setOnCompletionListener(mediaPlayer -> {
                                _playing = false;
                                updatedTime = 0;
                                holder.audio_seekbar1.setProgress(100);
                                holder.audio_play1.setImageResource(R.drawable.ic_play_arrow_black_36dp);
                            });
                            mPlayer.prepareAsync();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Cleared after a data-source error so the next tap tries to build the
                            // player again.
                            mPlayer = null;
                        }
                    } else if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        _playing = false;
                        holder.audio_play1.setImageResource(R.drawable.ic_play_arrow_black_36dp);
                    } else {
                        mPlayer.start();
                        _playing = true;
                        // Back-dating keeps the clock continuous: paused at 12,000 ms and resumed
                        // at uptime 100,000, startHTime becomes 88,000.
                        startHTime = SystemClock.uptimeMillis() - updatedTime;
                        holder.audio_play1.setImageResource(R.drawable.ic_pause_black_36dp);
                        handler.post(playing);
                    }
                });
            }else{
                holder.audio_layout.setVisibility(View.GONE);
            }
            // Swaps the loading state for the video controls, loads the thumbnail from video_url
            // plus video, and wires inline playback and the full-screen button.
            showVideoThumbnail = new Runnable() {
                public void run() {
                    holder.video_loading.setVisibility(View.GONE);
                    holder.video_play.setVisibility(View.VISIBLE);
                    holder.video_fullscreen.setVisibility(View.VISIBLE);
                    holder.video_icon.setVisibility(View.VISIBLE);
                    Picasso.get().load(video_url+video).placeholder(R.drawable.video_placeholder).error(R.drawable.video_placeholder).config(Bitmap.Config.RGB_565).fit().centerCrop().into(holder.thumbnail1);
                    // A thumbnail tap replaces it with an inline VideoView on the same URL. After
                    // completion, the play button turns into a replay icon that restarts the clip.
                    holder.thumbnail1.setOnClickListener(v1 -> {
                        String videoPath = video_url+video;
                        holder.video_icon.setVisibility(View.GONE);
                        holder.video_play.setVisibility(View.GONE);
                        holder.thumbnail1.setVisibility(View.GONE);
                        holder.video_fullscreen.setVisibility(View.VISIBLE);
                        holder.video_view.setVisibility(View.VISIBLE);
                        holder.video_view.setVideoPath(videoPath);
                        holder.video_view.setOnPreparedListener(mediaPlayer -> {
                            holder.video_loading.setVisibility(View.GONE);
                        });
                        holder.video_view.setOnCompletionListener(mediaPlayer -> {
                            holder.video_play.setImageResource(R.drawable.baseline_refresh_white_36);
                            holder.video_play.setVisibility(View.VISIBLE);
                            holder.video_play.setOnClickListener(v -> {
                                holder.video_play.setVisibility(View.GONE);
                                holder.video_view.start();
                            });
                        });
                        holder.video_view.start();
                    });
                    // Hands the same URL, the reporter name and the relative time to VideoActivity
                    // as the url, title and subtitle extras.
                    holder.video_fullscreen.setOnClickListener(v1 -> {
                        Intent intent = new Intent(Ecu911AsistanceActivity.this,VideoActivity.class);
                        intent.putExtra("url",video_url+video);
                        intent.putExtra("title",name);
                        intent.putExtra("subtitle",Utils.timeAgo(created));
                        startActivity(intent);
                    });
                }
            };
            // Shows the placeholder at once, before any video thumbnail is requested.
            Picasso.get().load(R.drawable.video_placeholder).into(holder.thumbnail1);
            if(!video.isEmpty()){
                // Posting, not calling, makes the runnable run after this method returns. By then
                // the loading-state lines below have executed, and the runnable overrides them.
                handler.post(showVideoThumbnail);
            }else{
                holder.video_layout.setVisibility(View.GONE);
            }
            // The default state is loading with hidden controls. With no video the whole layout is
            // already gone, so these settings have no visible effect.
            holder.video_loading.setVisibility(View.VISIBLE);
            holder.video_icon.setVisibility(View.GONE);
            holder.video_play.setVisibility(View.GONE);
            holder.video_fullscreen.setVisibility(View.GONE);

            // Opens the shared PhotoDraweeView with Fresco on images_url plus image, reusing the
            // previous controller. When the final image is set, its width and height are passed to
            // the viewer so zooming matches the picture's shape.
            holder.imageWrapper.setOnClickListener(v -> {
                mPhotoDraweeView.setVisibility(View.VISIBLE);
                PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder();
                controller.setUri(Uri.parse(images_url+image));
                controller.setOldController(mPhotoDraweeView.getController());
                controller.setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        super.onFinalImageSet(id, imageInfo, animatable);
                        if (imageInfo == null || mPhotoDraweeView == null) {
                            return;
                        }
                        mPhotoDraweeView.update(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                });
                mPhotoDraweeView.setController(controller.build());
            });

            return view;
        }

        /**
         * Plain container for the views looked up once per inflated popup.
         */
        class ViewHolder {
            CircularImageView avatar;
            TextView name;
            TextView description;
            TextView created;
            TextView text;
            RelativeLayout textWrapper;
            RelativeLayout imageWrapper;
            ImageView photo;
            RelativeLayout audio_layout;
            ImageView audio_play1;
            ImageView audio_wave1;
            TextView audio_time1;
            SeekBar audio_seekbar1;
            RelativeLayout video_layout;
            VideoView video_view;
            ImageView thumbnail1;
            ImageView video_icon;
            ImageView video_play;
            ImageView video_fullscreen;
            ProgressBar video_loading;
        }
    }
}
