/*
 * Shows a Mapbox map centred on the device and puts a marker on it for each person the signed-in
 * user tracks, then moves those markers as socket updates arrive. Startup runs in a fixed order:
 * onCreate asks for the map, onMapReady loads a style and checks location permission, initMap
 * starts the location engine and component, and loadTracking fetches the tracked list over HTTP
 * when tracking is enabled. fillMarkers draws that list and sends one socket location request per
 * person, and tracking_location events then move the matching markers. One trackers list feeds the
 * markers, the info window, the search dialog and the socket handler.
 */
package app.securityapp.securityapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.Tracker;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.Utils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.github.siyamed.shapeimageview.RoundedImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;
import com.mapbox.android.core.permissions.PermissionsListener;
import com.mapbox.android.core.permissions.PermissionsManager;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.scottyab.aescrypt.AESCrypt;
import com.squareup.picasso.Picasso;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class TrackingPhonesActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

    /**
     * The callback holds the activity only weakly (see LastLocationCallback). The same instance is
     * passed to requestLocationUpdates and to every removeLocationUpdates call, so each removal
     * matches the registration it undoes.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Every delayed retry and poll in this class is posted here on the main thread. onDestroy
     * clears all pending posts in one call.
     */
    private Handler handler = new Handler();
    /**
     * Set by the first location fix, so that only that fix moves the camera in
     * updateCurrentLocation.
     */
    private boolean locationFound = false;

    /**
     * initMap waits this long between permission checks.
     */
    private static final long DEFAULT_INTERVAL_IN_MILLISECONDS = 1000L;
    /**
     * The location engine asks for a fix every 1000 ms. The fastest interval below is half that,
     * 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;


    private MapView mapView;
    private PermissionsManager permissionsManager;
    private LocationEngine locationEngine;
    /**
     * Stays null until onMapReady runs. loadTracking polls every 100 ms until it is set.
     */
    private MapboxMap mapboxMap = null;

    private MaterialDialog trackers_dialog;
    private MaterialDialog enableDialog;

    private String host;
    /**
     * Application object shared across screens. It holds the tracking_enabled flag, the socket,
     * and the currentTracker handed to the navigator screen.
     */
    private CSEDnet csednet;
    private User usuario = new User();
    SessionManager session;
    private ProgressDialog progressDialog;
    /**
     * Socket owned by the application. This activity only adds and removes its tracking_location
     * listener.
     */
    private Socket mSocket;

    /**
     * Live list of tracked people, read by the markers, the info window, the socket handler and
     * the search adapter. While the search dialog is filtering, it holds only the matching people.
     */
    private List<Tracker> trackers;
    /**
     * Full copy of trackers, taken when the search dialog opens. filterTrackers rebuilds trackers
     * from this copy.
     */
    private List<Tracker> trackers_bkp;
    private TrackersListAdapter adapterTrackers;
    /**
     * Prefix joined to each user's avatar path to form the image address.
     */
    private String images_url = "";
    /**
     * Number of markers that the latest socket update moved. It is reset before each refresh.
     */
    private int counter = 0;
    /**
     * Last device fix, stored as longitude and latitude. It stays null until the engine delivers a
     * location.
     */
    private Point currentLocation = null;
    private FloatingActionButton renewlocations;
    private RequestQueue volleyQueue;

    /**
     * Retries every DEFAULT_INTERVAL until location permission is granted. It then waits for the
     * loaded style, because the location component needs that style to activate.
     */
    Runnable initMap = new Runnable() {
        @Override
        public void run() {
            if (PermissionsManager.areLocationPermissionsGranted(TrackingPhonesActivity.this)) {

                mapboxMap.getStyle(new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {

                        // Activate the MapboxMap LocationComponent to show user location
                        initializeLocationEngine();
                        enableLocationComponent(style);
                        mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getApplicationContext()));
                        // runnableCam centres the map once currentLocation is known.
                        handler.postDelayed(runnableCam,500);
                        // The tracked list is fetched here only when the app-wide flag is on.
                        // Otherwise the refresh button opens the enable-password dialog instead.
                        if(csednet.tracking_enabled)
                            handler.postDelayed(loadTracking,100);
                    }
                });
            }else{
                handler.postDelayed(initMap,DEFAULT_INTERVAL_IN_MILLISECONDS);
            }
        }
    };


    /**
     * Polls every 500 ms until a device fix exists, then zooms there once and stops rescheduling
     * itself.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                setCameraPosition(currentLocation);
            } else {
                handler.postDelayed(runnableCam,500);
            }

        }
    };


    /**
     * Handles tracking_location events. The payload is JSON whose top-level values are all read as
     * strings, with keys user_id, lat, lng and updated. A missing lat or lng makes parseDouble
     * throw, and the catch below drops the event.
     */
    private Emitter.Listener onTrackingLocation = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                Log.e("ON TRACKING LOCATION",String.valueOf(args[0]));
                JSONObject data = new JSONObject(String.valueOf(args[0]));
                Iterator<String> iter = data.keys();
                Map<String, String> datos = new HashMap<String, String>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    datos.put(key, data.getString(key));
                }
                String user_id = datos.get("user_id");
                Double lat = Double.parseDouble(datos.get("lat"));
                Double lng = Double.parseDouble(datos.get("lng"));
                String updated = datos.get("updated");
                Log.e("UPDATED",updated);
                // The socket calls back on its own thread: the trackers and markers change, and the
                // toast shows, on the UI thread.
                runOnUiThread(() -> {
                // Every tracker with this id is updated, not just the first one, so duplicate
                // entries stay in step.
                for (Tracker tracker : trackers) {
                    if (tracker.getUser().getId().equals(user_id)) {
                        tracker.setLat(lat);
                        tracker.setLng(lng);
                        tracker.setUpdated(updated);
                        Log.e("tracker","updated");
                    }
                }
                // Reset so that the count covers only the markers matched by this event.
                counter = 0;
                List<Marker> markers = mapboxMap.getMarkers();
                for (Marker m : markers) {
                    // fillMarkers sets each marker's title to the user id, so the title is the key
                    // that links a marker to its person.
                    if (m.getTitle().equals(user_id)) {
                        m.setPosition(new LatLng(lat, lng)); // change just the position
                        counter++;
                    }
                }
                // Toasts only when every marker on the map matched this id. For example, one
                // marker with one match gives 1 == 1 and toasts, while three markers with one
                // match do not. With no markers at all, 0 == 0 also toasts.
                if(counter==markers.size()){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.updated), Toast.LENGTH_SHORT).show();
                }
                });
            } catch (Exception e) {

            }
        }
    };


    /**
     * Attached to the search field in showPeopleBox. Each edit re-filters the list with the
     * field's whole current text.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            filterTrackers(String.valueOf(s));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Waits for the map, then POSTs user_id and token to tracking/list. On status OK it swaps in a
     * new trackers list built from the response and calls fillMarkers. Any other status shows the
     * server's error text.
     */
    private Runnable loadTracking = new Runnable() {
        @Override
        public void run() {
            if (mapboxMap != null) {
                String url = host + "tracking/list";
                RequestQueue requestQueue = getRequestQueue();
                StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // Every top-level value is flattened to a string. That is why
                                    // trackers comes back as JSON text and is parsed again below.
                                    JSONObject responseJSON = new JSONObject(response);
                                    Iterator<String> iter = responseJSON.keys();
                                    Map<String, String> datos = new HashMap<String, String>();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        datos.put(key, responseJSON.getString(key));
                                    }
                                    if (datos.get("status").equals("OK")) {
                                        // The field now points to a new list. showPeopleBox builds
                                        // its adapter over whatever list is current when the
                                        // dialog opens.
                                        trackers = new ArrayList<>();
                                        JSONArray familyArray = new JSONArray(datos.get("trackers"));
                                        for (int x = 0; x < familyArray.length(); x++) {
                                            JSONObject itemJSON = familyArray.getJSONObject(x);
                                            Iterator<String> iter2 = itemJSON.keys();
                                            Map<String, String> item = new HashMap<String, String>();
                                            while (iter2.hasNext()) {
                                                String key = iter2.next();
                                                item.put(key, itemJSON.getString(key));
                                            }

                                            Tracker itemTracker = new Tracker();

                                            User itemUser = new User();
                                            itemUser.setId(item.get("user_id"));
                                            itemUser.setFirstName(item.get("nombres"));
                                            itemUser.setLastName(item.get("apellidos"));
                                            // When the item has no avatar key, the User keeps
                                            // whatever avatar its own defaults give.
                                            if(item.get("avatar")!=null) {
                                                itemUser.setAvatar(item.get("avatar"));
                                            }
                                            itemTracker.setUser(itemUser);

                                            itemTracker.setUpdated(item.get("updated"));
                                            // The location array is longitude first, as in
                                            // GeoJSON. For example, [-78.5,-0.2] gives lat -0.2
                                            // and lng -78.5.
                                            JSONArray ubicacion = new JSONArray(item.get("location"));
                                            itemTracker.setLat(ubicacion.getDouble(1));
                                            itemTracker.setLng(ubicacion.getDouble(0));
                                            trackers.add(itemTracker);
                                        }

                                        // fillMarkers adds a marker for each tracker without
                                        // removing markers already on the map.
                                        fillMarkers();

                                    } else {
                                        Toast.makeText(getApplicationContext(), datos.get("error"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                }) {
                    // Volley form-encodes these pairs into the POST body.
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("user_id", usuario.getId());
                        params.put("token", usuario.getToken());
                        return params;
                    }
                };
                // Sets a zero initial timeout, zero retries and no backoff multiplier, so a failed
                // request is reported once and not resent.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
                requestQueue.add(jsonObjectRequest);

            } else {
                handler.postDelayed(loadTracking, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox is set up with the access token before setContentView, because the layout
        // inflates the MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));

        setContentView(R.layout.activity_tracking_phones);

        // The Application object is cast to CSEDnet to reach the shared flag, the socket and
        // currentTracker.
        csednet = (CSEDnet) getApplication();
        session = new SessionManager(getApplicationContext());
        // The session values are copied into usuario. Its id and token go into every request this
        // screen sends.
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));
        usuario.setUsername(userDetails.get("username"));
        usuario.setFirstName(userDetails.get("nombres"));
        usuario.setLastName(userDetails.get("apellidos"));

        host = getString(R.string.service_url);
        images_url = getString(R.string.images_url);
        mSocket = csednet.getSocket();
        // The listener is added here and removed in onDestroy using the same instance.
        mSocket.on("tracking_location", onTrackingLocation);

        mapView = findViewById(R.id.mapView);
        // The MapView needs each activity lifecycle call passed to it. The on* overrides below do
        // that.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        trackers = new ArrayList<>();
        trackers_bkp = new ArrayList<>();
        FloatingActionButton mov2Current = findViewById(R.id.mov2Current);
        // Re-centres only when both the map and a device fix exist. Otherwise the tap does
        // nothing.
        mov2Current.setOnClickListener(v -> {
            if(mapboxMap!=null)
                if(currentLocation!=null)
                    setCameraPosition(currentLocation);
        });
        FloatingActionButton listening = findViewById(R.id.listening);
        listening.setOnClickListener(v -> {
            showPeopleBox();
        });

        renewlocations = findViewById(R.id.refresh);
        // With tracking on, the button hides for 10 s to space out refreshes, resets counter and
        // asks every tracker for a fresh location. With tracking off, it opens the password
        // dialog.
        renewlocations.setOnClickListener(v -> {
            if(csednet.tracking_enabled) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.updating_locations), Toast.LENGTH_SHORT).show();
                renewlocations.hide();
                handler.postDelayed(() -> renewlocations.show(), 10000);
                counter=0;
                requestCurrentLocation();
            }else{
                showEnableBox();
            }
        });

        // When the screen is started with a tracking_request_id extra, the title, message and type
        // passed with it are shown in a dialog.
        if(getIntent().hasExtra("tracking_request_id")){
            String tracking_request_id = getIntent().getStringExtra("tracking_request_id");
            String title = getIntent().getStringExtra("title");
            String message = getIntent().getStringExtra("message");
            String type = getIntent().getStringExtra("type");
            showDialogBox(tracking_request_id,type,title,message);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_tracking, menu);
        return true;
    }

    /**
     * Keeps the map, loads the streets style, and then either schedules initMap (permission
     * already granted) or asks the PermissionsManager. The manager's answer arrives in
     * onPermissionResult.
     */
    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(Style style) {
                if (PermissionsManager.areLocationPermissionsGranted(TrackingPhonesActivity.this)) {
                    handler.postDelayed(initMap, 100);
                } else {
                    permissionsManager = new PermissionsManager(TrackingPhonesActivity.this);
                    permissionsManager.requestLocationPermissions(TrackingPhonesActivity.this);
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void initializeLocationEngine() {
        // Picks the best available engine and registers for updates every second. getLastLocation
        // also asks at once for a fix, so one can arrive before the first periodic update.
        locationEngine = LocationEngineProvider.getBestLocationEngine(this);
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    @SuppressLint("MissingPermission")
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    @SuppressWarnings({"MissingPermission"})
    private void enableLocationComponent(Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(this, loadedMapStyle);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setCameraMode(CameraMode.TRACKING);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * A Point holds longitude and latitude, so they are swapped into LatLng's latitude-first
     * order. Zoom 17 frames street level.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen. The add item opens the ID dialog and the tracking-me item opens
        // TrackingMeActivity, and both then fall through to super.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_add) {
            showRequestTrackingBox();
        } else if (id == R.id.action_tracking_me) {
            Intent intent = new Intent(getApplicationContext(), TrackingMeActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * For type "request" the dialog offers accept and reject, which send "accept" or "reject"
     * through requestTracking. Any other type only shows the text with a close button.
     */
    public void showDialogBox(String tracking_request_id, String type, String title, String message) {
        if (type.equals("request")) {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(message)
                    .positiveText(R.string.aceptar)
                    .onPositive((dialog, which) -> {
                        requestTracking(tracking_request_id, "accept");
                    })
                    .negativeText(R.string.rechazar)
                    .onNegative((dialog, which) -> {
                        requestTracking(tracking_request_id, "reject");
                    })
                    .show();
        } else {
            new MaterialDialog.Builder(this)
                    .title(title)
                    .content(message)
                    .negativeText(R.string.close)
                    .show();
        }
    }

    /**
     * Asyncronous requests
     */

    public void requestTracking(final String tracking_request_id, final String type) {
        // POSTs the user's reply for one tracking request to tracking/update. It toasts the
        // server's message on OK and the server's error otherwise.
        String url = host + "tracking/update";
        Log.e("URL", url);
        RequestQueue requestQueue = getRequestQueue();
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject loginJSON = new JSONObject(response);
                            Iterator<String> iter = loginJSON.keys();
                            Map<String, String> datos = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                datos.put(key, loginJSON.getString(key));
                            }
                            if (datos.get("status").equals("OK")) {
                                Toast.makeText(getApplicationContext(), datos.get("message"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), datos.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("tracking_request_id", tracking_request_id);
                params.put("status", type);
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(jsonObjectRequest);
    }

    public void showRequestTrackingBox() {
        // Number-only input. The entered text goes straight to addFamiliar when the positive
        // button is pressed.
        new MaterialDialog.Builder(this)
                .title(R.string.add_family)
                .content(R.string.input_cedula)
                .positiveText(R.string.add)
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(R.string.cedula, R.string.empty, (dialog1, input) -> {
                    addFamiliar(input.toString());
                })
                .show();
    }

    /**
     * POSTs a tracking request for the person with this ID number, trimmed and lowercased. On OK
     * it reloads the tracked list after 100 ms so the list reflects the new request.
     */
    public void addFamiliar(final String cedula) {
        String url = host + "tracking/add";
        Log.e("URL", url);
        RequestQueue requestQueue = getRequestQueue();
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject loginJSON = new JSONObject(response);
                            Iterator<String> iter = loginJSON.keys();
                            Map<String, String> datos = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                datos.put(key, loginJSON.getString(key));
                            }
                            if (datos.get("status").equals("OK")) {
                                Toast.makeText(getApplicationContext(), "Solicitud de rastreo enviada!", Toast.LENGTH_SHORT).show();
                                handler.postDelayed(loadTracking,100);
                            } else {
                                Toast.makeText(getApplicationContext(), datos.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("cedula", cedula.trim().toLowerCase());
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(jsonObjectRequest);
    }

    /**
     * One queue is created on first use and reused for every request. onDestroy stops it.
     */
    private RequestQueue getRequestQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return volleyQueue;
    }

    /**
     * Builds a new dialog on each call and replaces the field's reference. The dialog is
     * indeterminate and can't be cancelled by back or an outside touch.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void fillMarkers() {
        // Every tracker gets the same dark marker icon.
        Icon icon = IconFactory.getInstance(getApplicationContext()).fromResource(R.drawable.map_marker_dark);

        for (Tracker tracker : trackers) {
            // The title carries the user id, which socket updates, the info window and
            // openTrackerMarker use to find this marker. The snippet carries the last update time.
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(new LatLng(tracker.getLat(), tracker.getLng()))
                    .icon(icon)
                    .title(tracker.getUser().getId())
                    .snippet(tracker.getUpdated());
            mapboxMap.addMarker(markerOptions);
        }
        // With at least one tracker, the refresh button shows and live locations are requested
        // over the socket. With none, the button hides and the session's tracking flag is cleared.
        if(trackers.size()>0) {
            renewlocations.show();
            requestCurrentLocation();
        }else {
            renewlocations.hide();
            if(session.isTrackingEnabled()){
                session.setTrackingEnabled(false);
            }
        }
    }

    private void showEnableBox() {
        // autoDismiss(false) keeps the dialog open after the button press, so an empty entry only
        // shows a hint. The dialog closes only when entableTracking succeeds.
        enableDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.enable_tracking))
                .content(R.string.input_password)
                .autoDismiss(false)
                .positiveText(R.string.enable)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                .input(R.string.prompt_password, R.string.empty, (dialog, input) -> {
                    if (!input.toString().isEmpty()) {
                        entableTracking(input.toString().trim());
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /**
     * POSTs the user's credentials to tracking/enable, with the password AES-encrypted using the
     * salt string resource. If encryption throws, the password pair is left out and the request is
     * still sent.
     */
    private void entableTracking(final String password) {
        String url = host + "tracking/enable";
        Log.e("URL", url);
        RequestQueue requestQueue = getRequestQueue();
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject loginJSON = new JSONObject(response);
                            Iterator<String> iter = loginJSON.keys();
                            Map<String, String> datos = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                datos.put(key, loginJSON.getString(key));
                            }
                            if (datos.get("status").equals("OK")) {
                                // Turns the app-wide flag on, closes the password dialog and
                                // schedules a list reload. It then spaces out refreshes the same
                                // way the refresh button does.
                                csednet.tracking_enabled = true;
                                enableDialog.dismiss();
                                handler.postDelayed(loadTracking, 100);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tracking_enabled), Toast.LENGTH_SHORT).show();
                                renewlocations.hide();
                                handler.postDelayed(()->renewlocations.show(),10000);
                                counter=0;
                                // This asks the trackers already loaded. fillMarkers asks again
                                // once the reload's response arrives.
                                requestCurrentLocation();
                            } else {
                                Toast.makeText(getApplicationContext(), datos.get("error"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("username", usuario.getUsername());
                try {
                    params.put("password", AESCrypt.encrypt(getString(R.string.salt), password.trim()));
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(jsonObjectRequest);
    }

    private void showPeopleBox() {
        // customView is given true, so the content is wrapped in a scroll view. The name field and
        // the list are looked up inside that custom layout.
        trackers_dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.ver_ubicacion_de))
                .customView(R.layout.content_family, true)
                .negativeText(R.string.close)
                .build();
        EditText edittext = trackers_dialog.findViewById(R.id.name);
        edittext.addTextChangedListener(textWatcher);
        // Closing the dialog filters with an empty string, which puts the full list back into
        // trackers.
        trackers_dialog.setOnDismissListener(dialog -> filterTrackers(""));
        // The snapshot is taken before any filtering, so trackers_bkp holds the full list while
        // the dialog is open.
        trackers_bkp.clear();
        trackers_bkp.addAll(trackers);
        ListView list = trackers_dialog.findViewById(R.id.list_family);
        // The adapter wraps trackers itself, not a copy, so filterTrackers changes what it shows.
        adapterTrackers = new TrackersListAdapter(this, trackers);
        list.setAdapter(adapterTrackers);
        trackers_dialog.show();
    }

    /**
     * Sends one socket request per tracker, with the target id and the requester's id and full
     * name. Answers come back as tracking_location events. An empty list sends nothing.
     */
    private void requestCurrentLocation(){
        for(Tracker tracker: trackers){
            try {
                JSONObject data = new JSONObject();
                data.put("user_id", tracker.getUser().getId());
                data.put("request_by", usuario.getId());
                data.put("request_name", usuario.getFirstName()+" "+usuario.getLastName());
                mSocket.emit("request_current_location", data);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches a case-insensitive substring of "first last". Because the space is part of the
     * searched text, "a l" matches a first name ending in a followed by a last name starting with
     * l. An empty string restores the whole snapshot.
     */
    public void filterTrackers(String charText) {
        charText = charText.toLowerCase();
        trackers.clear();
        if (charText.length() == 0) {
            trackers.addAll(trackers_bkp);
            // The adapter is notified 100 ms later through runnable, not at once.
            handler.postDelayed(runnable, 100);
        } else {
            for (int i = 0; i < trackers_bkp.size(); i++) {
                if ((trackers_bkp.get(i).getUser().getFirstName() + " " + trackers_bkp.get(i).getUser().getLastName()).toLowerCase().contains(charText)) {
                    trackers.add(trackers_bkp.get(i));
                }
            }
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Tells the search list that trackers changed. adapterTrackers is the one built by the latest
     * showPeopleBox call.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterTrackers.notifyDataSetChanged();
        }
    };

    /**
     * Finds markers by their user-id title, animates the camera to each match at zoom 17, and
     * selects it. Selecting opens the info window from CustomInfoWindow.
     */
    private void openTrackerMarker(Tracker tracker) {
        List<Marker> markers = mapboxMap.getMarkers();
        for (Marker m : markers) {
            if (m.getTitle().equals(tracker.getUser().getId())) {

                mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()), 17));

                m.setPosition(new LatLng(m.getPosition().getLatitude(), m.getPosition().getLongitude()));
                mapboxMap.selectMarker(m);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    /**
     * Registers again the updates that onPause removed. locationEngine stays null until initMap
     * has run, so nothing is registered before then.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(),
                    callback,
                    null);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // Updates stop while the screen is in the background. The same callback is removed again
        // in onStop and onDestroy.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears every pending runnable, including the self-rescheduling pollers, so none run
        // after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        // The socket lives on in the application, so this listener must be removed here to stop
        // events reaching this activity.
        mSocket.off("tracking_location", onTrackingLocation);
        if (volleyQueue != null) {
            volleyQueue.stop();
        }
        mapView.onDestroy();
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Location results go to the permissions manager, which answers through onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // permissionsManager exists only if onMapReady found the permission missing and asked for
        // it.
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    /**
     * When permission is granted, initMap runs after 500 ms. When it is denied, a toast appears
     * and initMap, with its initial tracking fetch, isn't scheduled.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            handler.postDelayed(initMap, 500);
        } else {
            Toast.makeText(this, getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static, so it holds no hidden reference to the activity. The activity is reached only
     * through the weak reference.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<TrackingPhonesActivity> activityWeakReference;

        LastLocationCallback(TrackingPhonesActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location has changed.
         *
         * @param result the LocationEngineResult object which has the last known location within it.
         */
        @SuppressLint({"StringFormatMatches", "StringFormatInvalid"})
        @Override
        public void onSuccess(LocationEngineResult result) {
            // If the activity has already been collected, the result is dropped.
            TrackingPhonesActivity activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();

                if (location == null) {
                    return;
                }

                // Pass the new location to the activity
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        /**
         * The LocationEngineCallback interface's method which fires when the device's location can't be captured
         *
         * @param exception the exception message
         */
        @Override
        public void onFailure(@NonNull Exception exception) {
            Timber.e(exception);
        }
    }

    /**
     * Every fix is stored for runnableCam and the re-centre button. Only the first fix moves the
     * camera, so later fixes don't pull the view away from where the user has panned.
     */
    void updateCurrentLocation(Point lastLocation) {
        currentLocation = lastLocation;
        if (!locationFound) {
            locationFound = true;
            setCameraPosition(lastLocation);
        }
    }

    /**
     * Shows the shared trackers list in the search dialog. Tapping a row focuses that person's
     * marker, closes the dialog, stores the tracker in the application and opens
     * TrackingNavigatorActivity.
     */
    private class TrackersListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private List<Tracker> listData;

        private TrackersListAdapter(Context aContext, List<Tracker> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position is used as the id, so ids change whenever the filter changes the
            // list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TrackersListAdapter.ViewHolder holder;
            // A new row is inflated only when none is recycled. A recycled row reuses the holder
            // stored in its tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_family_white, null);
                holder = new TrackersListAdapter.ViewHolder();
                holder.avatar = convertView.findViewById(R.id.avatar);
                holder.name = convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (TrackersListAdapter.ViewHolder) convertView.getTag();
            }
            // The holder stores this position's tracker, so a recycled row's click always opens
            // the tracker it shows now.
            holder.tracker = listData.get(position);
            holder.name.setText(listData.get(position).getUser().getFirstName() + " " + listData.get(position).getUser().getLastName());
            // An empty avatar path shows the default image. Otherwise the avatar is loaded from
            // images_url plus the path, falling back to the default on error. RGB_565 uses two
            // bytes per pixel instead of four.
            if (!listData.get(position).getUser().getAvatar().equals("")) {
                Picasso.get()
                        .load(images_url+listData.get(position).getUser().getAvatar())
                        .error(R.mipmap.default_avatar)
                        .config(Bitmap.Config.RGB_565)
                        .fit()
                        .centerCrop()
                        .into(holder.avatar);
            } else {
                Picasso.get()
                        .load(R.mipmap.default_avatar)
                        .into(holder.avatar);
            }
            convertView.setOnClickListener(v -> {
                TrackersListAdapter.ViewHolder row = (TrackersListAdapter.ViewHolder) v.getTag();
                openTrackerMarker(row.tracker);
                trackers_dialog.dismiss();
                // TrackingNavigatorActivity reads the chosen tracker from the application object,
                // since nothing is put in the intent.
                csednet.currentTracker = row.tracker;
                Intent intent = new Intent(getApplicationContext(), TrackingNavigatorActivity.class);
                startActivity(intent);
            });
            return convertView;
        }

        class ViewHolder {
            private CircularImageView avatar;
            private TextView name;
            private Tracker tracker;
        }
    }

    /**
     * Builds the popup for a marker by finding the tracker whose user id equals the marker's
     * title. If no tracker matches, for example while the search filter hides that person, the
     * layout is returned unfilled.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context aContext) {
            this.layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public View getInfoWindow(@NonNull Marker marker) {
            CustomInfoWindow.ViewHolder holder = new CustomInfoWindow.ViewHolder();
            // A new view is inflated on every call. The holder only groups the lookups and is
            // never stored.
            View convertView = layoutInflater.inflate(R.layout.infowindow, null);
            holder.image = convertView.findViewById(R.id.image);
            holder.title = convertView.findViewById(R.id.title);
            holder.description = convertView.findViewById(R.id.description);
            String marker_title = marker.getTitle();
            for (Tracker tracker : trackers) {
                if (marker_title.equals(tracker.getUser().getId())) {
                    holder.title.setText(tracker.getUser().getFirstName() + " " + tracker.getUser().getLastName());
                    // Shows the update time through Utils.timeAgo, rather than the raw value.
                    holder.description.setText(Utils.timeAgo(tracker.getUpdated()));
                    if (!tracker.getUser().getAvatar().equals("")) {
                        Picasso.get()
                                .load(images_url + tracker.getUser().getAvatar())
                                .error(R.mipmap.default_avatar)
                                .config(Bitmap.Config.RGB_565)
                                .fit()
                                .centerCrop()
                                .into(holder.image);
                    } else {
                        Picasso.get()
                                .load(R.mipmap.default_avatar)
                                .into(holder.image);
                    }
                }
            }
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView description;
            ImageView image;
        }
    }
}
