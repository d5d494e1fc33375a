/*
 * Shows the GPS devices of one subscription as map markers, keeps them current from socket pushes,
 * and lets the user send commands to a device after a confirmation dialog. onCreateView reads the
 * session credentials, registers with the socket under the subscription id, starts the map and
 * launches LoadDevicesTask; a successful load replaces `devices` and posts updateMarkers. When the
 * map style loads, permission checks lead to initMap, which starts the location engine; its
 * callback stores currentLocation, and runnableCam polls that field to centre the camera. Tapping
 * a marker's info window opens a person or vehicle action list, and most entries build a command
 * string and pass it to enviarComando. All handler posts run on the fragment's handler thread and
 * are cleared in onDestroyView.
 */
package app.securityapp.securityapp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.gps.AddDeviceActivity;
import app.securityapp.securityapp.model.Device;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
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

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as its own map-ready callback, map-click listener and Mapbox permission listener, so the
 * map, the click handling and the permission flow all share the fields below.
 */
public class GpsFragment extends Fragment implements OnMapReadyCallback,
        MapboxMap.OnMapClickListener, PermissionsListener {

    /**
     * Request code passed to ActivityCompat.requestPermissions by both action menus and matched
     * again in onRequestPermissionsResult; the two places must use the same value.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;
    /**
     * Preferred interval between location fixes: 1000 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * Half the preferred interval, so 1000 / 2 = 500 ms is the shortest gap at which the engine
     * may deliver fixes.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * Created only when location permissions are missing at style load; otherwise it stays null,
     * which is why onRequestPermissionsResult checks it before forwarding.
     */
    private PermissionsManager permissionsManager;
    private LocationEngine locationEngine;
    /**
     * One callback instance serves both the periodic updates and the one-off last-location query,
     * and the same instance must be passed to removeLocationUpdates in onDestroyView to unregister
     * it.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);

    /**
     * Markers added by updateMarkers. A device is matched to its marker only by title equal to the
     * device name, so renaming a device in `devices` leads to a new marker on the next refresh.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment; initMap, runnableCam, updateMarkers and the socket update all run on
     * it one at a time.
     */
    private Handler handler = new Handler();

    /**
     * Cached in onCreateView and used by initMap and enableLocationComponent, which run from
     * handler posts after the view exists.
     */
    private Activity activity;
    private MapView mapView = null;
    private FragmentManager fm;

    /**
     * Base service URL from resources; endpoint paths such as "devices/list" are appended with no
     * separator, so the value must end with a slash.
     */
    private String host;
    /**
     * Subscription id from the fragment arguments; it is the socket registration key, part of the
     * device-list request, and an extra for AddDeviceActivity.
     */
    private String suscription_id;

    /**
     * Socket held by the application object and shared beyond this fragment; only this fragment's
     * updateLocation listener is detached in onDestroyView.
     */
    private Socket socket;

    /**
     * Only one dialog is tracked: each showProgress call replaces this reference, and a task's
     * onPostExecute or onCancelled dismisses whatever dialog the field holds at that moment.
     */
    private ProgressDialog progressDialog;
    /**
     * Reference to the command task in flight; set when the user confirms and cleared when the
     * task finishes or is cancelled.
     */
    private SendCommendTask sendCommendTask;

    /**
     * Null until onMapReady; updateMarkers does nothing while it is null.
     */
    private MapboxMap mapboxMap = null;
    /**
     * Latest user fix from the location callback, null until the first fix arrives; runnableCam
     * keeps polling until it is set.
     */
    private Point currentLocation = null;

    /**
     * Replaced as a whole when a device load succeeds; socket updates then change its elements in
     * place.
     */
    private ArrayList<Device> devices;
    /**
     * First tapped corner of the geofence rectangle; onMapClick takes the first tap as this corner
     * and the second as endLoc.
     */
    private LatLng iniLoc = null;
    /**
     * Second tapped corner; once both corners are set, later taps are ignored until a stockade
     * menu entry clears both.
     */
    private LatLng endLoc = null;

    /**
     * Turned on by the stockade menu entries; while it is on, onMapClick collects rectangle
     * corners.
     */
    private Boolean enable_touch = false;
    /**
     * Device that the rectangle command is built for; set together with enable_touch and read when
     * the second corner is tapped.
     */
    private Device currentDevice = null;
    /**
     * Reference to the load task in flight; both completion paths of the task set it back to null.
     */
    private LoadDevicesTask loadDevicesTask = null;
    /**
     * Filled from the session in onCreateView; its id and token go into every POST body, and its
     * phone is the argument of the admin commands.
     */
    private User usuario = new User();

    SessionManager session;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        View rootView = inflater.inflate(R.layout.fragment_gps, container, false);

        // Initializes Mapbox with the access token from resources before the map view's onCreate
        // and getMapAsync are called below.
        Mapbox.getInstance(getActivity(), getString(R.string.mapbox_accessToken));

        // Recogemos los parametros enviados
        suscription_id = getArguments().getString("suscription_id");

        // Session values are read under the keys "id", "token" and "telefono"; a missing key
        // leaves that user field null.
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        usuario.setPhone(user.get("telefono"));

        // The socket comes from the custom application class, so the fragment must be hosted by an
        // activity of that application.
        final CSEDnet csednet = ((CSEDnet)getActivity().getApplication());
        activity = getActivity();

        // Connects, registers under the subscription id, then attaches the listener; updates the
        // socket emits before on() runs do not reach this fragment.
        this.socket = csednet.getSocket();
        this.socket.connect();
        this.socket.emit("register", suscription_id);
        this.socket.on("updateLocation", updateLocation);

        // The title is set on the host activity, so it stays after the fragment is replaced unless
        // another screen sets its own.
        getActivity().setTitle("Dispositivos GPS");
        fm = getFragmentManager();
        host = this.getString(R.string.service_url);

        // Starts empty so the add button can report a count of zero before the first load
        // finishes.
        devices = new ArrayList<>();

        mapView = (MapView) rootView.findViewById(R.id.mapView);
        // The map view receives the saved state and is resumed right away; getMapAsync later calls
        // onMapReady on this fragment once the map is loaded.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);

        // Runs alongside map loading; updateMarkers draws markers only when both the device list
        // and mapboxMap are available at the time it runs.
        loadDevices();

        // The add screen receives the subscription id and the number of devices currently loaded,
        // 0 if no load has succeeded yet.
        FloatingActionButton addDevice = (FloatingActionButton) rootView.findViewById(R.id.addDevice);
        addDevice.setOnClickListener(view -> {
            Intent i = new Intent(getActivity(), AddDeviceActivity.class);
            i.putExtra("suscription_id", suscription_id);
            i.putExtra("total", devices.size());
            startActivity(i);
        });

        return rootView;
    }

    /**
     * Stores the map and installs the custom info window before the style loads, so markers added
     * later use it.
     */
    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getActivity()));

        // Pedimos los permisos al usuario si no los ha autorizado
        mapboxMap.setStyle(
                new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"),
                style -> {
                    // Once the style is loaded: with permission granted, initMap is posted after
                    // 100 ms; otherwise the Mapbox manager asks for it and the answer arrives in
                    // onPermissionResult.
                    if (PermissionsManager.areLocationPermissionsGranted(getActivity())) {
                        handler.postDelayed(initMap, 100);
                    } else {
                        // The fragment is the listener, so grant or denial comes back through
                        // onPermissionResult, and onExplanationNeeded is called if a rationale is
                        // due.
                        permissionsManager = new PermissionsManager(this);
                        permissionsManager.requestLocationPermissions(getActivity());
                    }
                });
    }

    /**
     * Picks the best engine the platform offers, registers the shared callback for periodic
     * updates, and also asks for the last known fix so currentLocation can be set before the first
     * periodic update.
     */
    @SuppressWarnings( {"MissingPermission"})
    private void initializeLocationEngine(){
        locationEngine = LocationEngineProvider.getBestLocationEngine(getActivity());
        LocationEngineRequest request = buildEngineRequest();
        // A null looper is passed; the shared callback only stores a Point, so it does not touch
        // views.
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    @SuppressWarnings( {"MissingPermission"})
    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
    }

    /**
     * Needs the style that has already loaded: it activates the user-location layer on it, turns
     * it on, makes the camera follow the user and draws the puck with a compass bearing.
     */
    @SuppressWarnings( {"MissingPermission"})
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(activity, loadedMapStyle);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setCameraMode(CameraMode.TRACKING);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * Rechecks the permission because it can be posted from several paths; if still missing it
     * retries every 1000 ms, otherwise it waits for the style, starts location and, 500 ms later,
     * runnableCam.
     */
    Runnable initMap = new Runnable() {
        public void run() {
            if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                // getStyle runs the lambda once the style is available, so enableLocationComponent
                // always receives a loaded style.
                mapboxMap.getStyle(loadedMapStyle -> {
                    initializeLocationEngine();
                    enableLocationComponent(loadedMapStyle);
                    handler.postDelayed(runnableCam, 500);
                });
            } else {
                // Reposts itself, so it keeps polling every second until permission is granted or
                // onDestroyView clears the handler.
                handler.postDelayed(initMap, 1000);
            }

        }
    };

    /**
     * Polls every 500 ms until the first fix is stored, then centres the camera once and stops;
     * later fixes do not move the camera from here.
     */
    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            if (currentLocation != null) {
                setCameraPosition(currentLocation);
            } else {
                handler.postDelayed(runnableCam, 500);
            }
        }
    };

    /**
     * Static and holding only a weak reference, so the location engine, which keeps this callback,
     * does not keep a destroyed fragment reachable.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<GpsFragment> activityWeakReference;

        LastLocationCallback(GpsFragment activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            // Null once the fragment has been collected; the result is then dropped.
            GpsFragment activity = activityWeakReference.get();

            if (activity != null) {
                // A result may carry no location; such results leave currentLocation unchanged.
                Location location = result.getLastLocation();

                if (location == null) {
                    return;
                }

                // Point takes longitude first, so the order is reversed relative to Location's
                // getters.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; currentLocation keeps its last value and runnableCam keeps
            // waiting.
            Timber.e(exception);
        }
    }

    /**
     * Package-private so the static callback can reach it; it only stores the point, and the
     * camera is moved by runnableCam.
     */
    void updateCurrentLocation(Point foundLocation) {
        currentLocation = foundLocation;
    }

    /**
     * Converts the longitude-first Point back to a latitude-first LatLng and animates to zoom 17.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.latitude(),location.longitude()),17));
    }

    /**
     * Builds the geofence from two taps. Example: taps at (10.5, -66.9) then (10.4, -66.8) give
     * "stockade" + pass + " 10.5,-66.9;10.4,-66.8", which goes to the confirmation dialog.
     */
    @Override
    public boolean onMapClick(@NonNull LatLng point) {
        if (enable_touch) {
            // First tap after the menu entry becomes the top-left corner and the user is prompted
            // for the second.
            if (iniLoc == null) {
                iniLoc = point;
                Toast.makeText(getActivity(),"Toque la posición final (inferior derecha)",Toast.LENGTH_SHORT).show();
            } else {
                // Second tap completes the rectangle; each double prints with Double.toString, so
                // 10.0 appears as "10.0".
                if (endLoc == null) {
                    endLoc = point;
                    String cmd =
                            "stockade"+
                                    currentDevice.getPass()+" "+
                                    iniLoc.getLatitude()+","+iniLoc.getLongitude()+";"+
                                    endLoc.getLatitude()+","+endLoc.getLongitude();
                    // The stockade label from resources becomes the dialog title and the "texto"
                    // sent to the server.
                    enviarComando(currentDevice.getId(),cmd, getResources().getString(R.string.stockade));
                }
            }

        }
        // Returning false does not consume the click, so other map click listeners still receive
        // it.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The location request goes to the permissions manager. Apart from that, only the
        // phone-call request is handled here. A grant does not retry the call.
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
                // An empty result array, which a cancelled request yields, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(getActivity(),"Ya puede llamar",Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(getActivity(),"Debe aprobar el permiso para poder llamar",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    /**
     * The dialog is shown before the task starts; onPostExecute or onCancelled of the task
     * dismisses it and clears loadDevicesTask.
     */
    public void loadDevices() {
        showProgress("Cargando...");
        loadDevicesTask = new LoadDevicesTask();
        loadDevicesTask.execute((Void) null);
    }

    /**
     * Creates a new dialog on each call and replaces the field; it cannot be cancelled by back or
     * an outside touch, so it stays until the running task dismisses it.
     */
    public void showProgress(String msg) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        // The window background is made transparent so only the content styled by
        // R.style.ProgressDialog is visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(msg);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Required by PermissionsListener; no rationale is shown before the request.
     */
    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {}

    /**
     * A grant starts the map setup after 500 ms; a denial only shows a toast, so the location
     * engine and the camera centring never start.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            handler.postDelayed(initMap, 500);
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the popup for a marker and turns a tap on it into the device's action menu.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {
        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context aContext) {
            this.layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public View getInfoWindow(@NonNull final Marker marker) {
            // A new holder and view are made on every call; the holder only groups the looked-up
            // views.
            ViewHolder holder = new ViewHolder();

            // Inflated with a null parent, so the layout's root parameters are not applied against
            // a container.
            View v = layoutInflater.inflate(R.layout.infowindow_network, null);
            holder.infowindow = v.findViewById(R.id.infowindow);
            holder.title = v.findViewById(R.id.title);
            holder.description = v.findViewById(R.id.description);
            holder.title.setText(marker.getTitle());
            holder.description.setText(marker.getSnippet());

            // The marker is stored as the view's tag so the click listener reads the marker this
            // view was built for.
            holder.infowindow.setTag(marker);
            holder.infowindow.setOnClickListener(view -> {
                final Marker m = (Marker) view.getTag();
                Device selected = new Device();
                // Finds the device by comparing its name to the marker title; if two devices share
                // a name, the last one in the list wins.
                for (Device d : devices) {
                    if (d.getName().equals(m.getTitle())) {
                        selected = d;
                    }
                }
                // Type "P" opens the person menu and "V" the vehicle menu; any other type, such as
                // "A", opens nothing.
                if (selected.getType().equals("P"))
                    listPersonActions(selected);
                else
                    if (selected.getType().equals("V"))
                        listVehicleActions(selected);
            });
            return v;
        }

        class ViewHolder {
            RelativeLayout infowindow;
            TextView title;
            TextView description;
        }
    }

    /**
     * Formats when the device last reported and its speed; a creation time that does not parse
     * leaves the snippet empty.
     */
    private String getSnippet(Device device) {
        String snippet = "";
        Date now = new Date();

        // Pattern without an explicit locale, so the default locale parses the digits; the text
        // must match it exactly, such as "2020-01-01 08:30:00".
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The default time zone is used, so server times are taken as the phone's local time.
        df.setTimeZone(TimeZone.getDefault());

        try {
            Date datetime = df.parse(device.getCreated());

            // Example: a fix 90 s old at speed 40.0 gives, in English, "1 minute ago, a 40.0
            // km/h"; seconds resolution only matters for spans under a minute.
            snippet = DateUtils.getRelativeTimeSpanString(
                    datetime.getTime(),
                    now.getTime(),
                    DateUtils.SECOND_IN_MILLIS).toString() +", a "+
                    device.getSpeed() +" km/h";

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return snippet;
    }

    /**
     * For each loaded device, moves and refreshes any marker whose title equals its name, or adds
     * a new marker when none matches; it is posted after a load and after each socket update.
     */
    private Runnable updateMarkers = new Runnable() {
        @Override
        public void run() {
            // Without a map it returns at once, and nothing reposts it by itself.
            if (mapboxMap != null) {
                for (Device device : devices) {
                    LatLng pos = new LatLng(device.getLat(), device.getLon());
                    // Verificamos si ya existe el Marker
                    boolean exists = false;
                    // The inner loop does not stop at the first match, so every marker with that
                    // title is moved.
                    for (Marker m : mMarkers) {
                        if (m.getTitle().equals(device.getName())) {
                            // Cambiamos su posicion
                            m.setPosition(pos);
                            // Cambiamos el snippet
                            m.setSnippet(getSnippet(device));
                            exists = true;
                        }
                    }
                    // Existing markers were updated above, so adding another would draw the device
                    // twice.
                    if (exists) {
                        continue;
                    }

                    // The icon follows the device type; a type other than V, P or A gets the map's
                    // default marker icon.
                    IconFactory iconFactory = IconFactory.getInstance(getContext());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(pos);
                    markerOptions.title(device.getName());
                    markerOptions.snippet(getSnippet(device));

                    if (device.getType().equals("V"))
                        markerOptions.icon(iconFactory.fromResource(R.drawable.ic_marker_vehiculo));
                    else if (device.getType().equals("P"))
                        markerOptions.icon(iconFactory.fromResource(R.drawable.ic_marker_persona));
                    else if (device.getType().equals("A"))
                        markerOptions.icon(iconFactory.fromResource(R.drawable.ic_marker_animal));

                    // Kept in mMarkers so later runs can find it by title.
                    Marker marker = mapboxMap.addMarker(markerOptions);
                    mMarkers.add(marker);
                }
            }
        }
    };

    /**
     * Socket.IO invokes this listener on its own event thread, not the UI thread. So it posts the
     * Device update to the handler, which runs on the thread that created the fragment, and that
     * update then posts updateMarkers. Every field of the payload is read as a string and parsed
     * afterwards.
     */
    private Emitter.Listener updateLocation = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // The first argument must be a JSON object; getString turns numeric values into
                // text, so everything is parsed back from strings below.
                JSONObject data = (JSONObject) args[0];
                Iterator<String> iter = data.keys();
                Map<String, String> params = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    params.put(key, data.getString(key));
                }

                // Actualizo el device con la posicion llegada
                handler.post(() -> {
                    // Matches on the device's code, not its id; only the first device with that
                    // code is updated, then the loop stops.
                    for (Device device : devices) {
                        if (params.get("device_id").equals(device.getCode())) {
                            // Latitude comes under "lat" but longitude under "lng"; a value that
                            // is not numeric throws here on the handler thread.
                            device.setLat(Double.parseDouble(params.get("lat")));
                            device.setLon(Double.parseDouble(params.get("lng")));
                            device.setSpeed(Double.parseDouble(params.get("speed")));
                            // The raw time string is stored and later parsed by getSnippet with
                            // the "yyyy-MM-dd HH:mm:ss" pattern.
                            device.setCreated(params.get("created"));
                            // Inicio la tarea que actualizara los Markers
                            handler.postDelayed(updateMarkers, 10);
                            break;
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Represents an asynchronous task used to load devices
     */
    public class LoadDevicesTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Message shown by onPostExecute on failure; a failing call can leave it null, for example
         * when an exception has no message.
         */
        private String error = "";
        /**
         * Filled on the background thread and handed over only in onPostExecute, so `devices` is
         * swapped on the UI thread in one step.
         */
        private ArrayList<Device> gps_devices = new ArrayList<>();

        LoadDevicesTask() {}
        @Override
        protected Boolean doInBackground(Void... voids) {
            // A new client per request, closed in the finally block on every path.
            HttpClient httpclient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String url = host+"devices/list";
                HttpPost httppost = new HttpPost(url);

                // Creo el json para enviar en el POST
                json.put("user_id", usuario.getId());
                // The body carries the user id, token and subscription id as a JSON object.
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);

                StringEntity se = new StringEntity(json.toString());
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                // Ejecutamos la llamada POST
                HttpResponse resp = httpclient.execute(httppost);
                // Comprobamos si finalizo OK
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Recogemos los datos
                    String respStr = EntityUtils.toString(resp.getEntity());
                    // Analizamos el JSON
                    JSONObject respJSON = new JSONObject(respStr);
                    // Every top-level value is read as a string, so the "devices" array arrives as
                    // JSON text and is parsed again below.
                    Iterator<String> iter = respJSON.keys();
                    Map<String, String> params = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        params.put(key, respJSON.getString(key));
                    }
                    // Only status "OK" counts as success; otherwise the server's "error" value
                    // becomes the message.
                    if (params.get("status").equals("OK")) {
                        JSONArray json_devices = new JSONArray(params.get("devices"));
                        for (int i = 0; i < json_devices.length(); i++) {
                            // Each device object is flattened to strings the same way before its
                            // fields are copied.
                            JSONObject dev_json = json_devices.getJSONObject(i);
                            Iterator<String> iterator = dev_json.keys();
                            Map<String, String> map = new HashMap<>();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                map.put(key, dev_json.getString(key));
                            }

                            Device device = new Device();
                            device.setSuscriptionId(map.get("suscription_id"));
                            device.setId(map.get("_id"));
                            device.setCode(map.get("code"));
                            device.setPass(map.get("pass"));
                            device.setName(map.get("name"));
                            device.setType(map.get("type"));
                            device.setPhone(map.get("phone"));
                            // Speed must be present and numeric; otherwise the exception is caught
                            // below and the whole load fails.
                            device.setSpeed(Double.parseDouble(map.get("speed")));
                            device.setCreated(map.get("created"));

                            // Location is optional; a device without it, or without "lat" inside
                            // it, keeps Device's default coordinates.
                            if (map.get("location") != null ) {
                                JSONObject loc_json = new JSONObject(map.get("location").toString());
                                iterator = loc_json.keys();
                                // The map is reused for the nested location keys, so device fields
                                // must be read before this point.
                                map = new HashMap<>();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    map.put(key, loc_json.getString(key));
                                }

                                if (map.get("lat") != null) {
                                    device.setLat(Double.parseDouble(map.get("lat")));
                                    // Longitude is read from "lng"; if "lat" is present but "lng"
                                    // is missing, parseDouble receives null and the load fails.
                                    device.setLon(Double.parseDouble(map.get("lng")));
                                }
                            }

                            gps_devices.add(device);
                        }

                        // True only after every device in the array has parsed.
                        return true;

                    } else {
                        error = params.get("error");
                        return false;
                    }
                } else {
                    // Any status other than 200 is reported with a fixed connection message.
                    error = "Error de conexión";
                    return false;
                }

            } catch (UnsupportedEncodingException e) {
                // Each catch records the exception message and falls through to the final return
                // false.
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (NumberFormatException | NullPointerException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                // Runs on success, failure and exception alike, releasing the client's
                // connections.
                HttpClientUtils.closeQuietly(httpclient);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Dismisses the dialog from showProgress; the task reference is cleared so a later
            // load can start cleanly.
            progressDialog.dismiss();
            loadDevicesTask = null;

            // On success the parsed list replaces `devices` and markers are refreshed 10 ms later;
            // on failure the error is shown and `devices` keeps its previous contents.
            if (success) {
                // Completamos los devices
                devices = gps_devices;
                // Lanzamos la tarea para poner los Markers
                handler.postDelayed(updateMarkers, 10);

            } else {
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Dismisses the dialog when cancelled; the device list is left unchanged.
            progressDialog.dismiss();
            loadDevicesTask = null;
        }
    }

    /**
     * Labels come from resources and the callback compares the chosen text to the same resources,
     * so item order does not matter but the labels must be distinct.
     */
    public void listPersonActions(final Device device) {
        ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.tracking_history));
        items.add(getResources().getString(R.string.call));
        items.add(getResources().getString(R.string.add_minumero));
        items.add(getResources().getString(R.string.del_minumero));
        items.add(getResources().getString(R.string.activar_microfono));
        items.add(getResources().getString(R.string.activate_drift_suppression));
        items.add(getResources().getString(R.string.deactivate_drift_suppression));
        items.add(getResources().getString(R.string.activar_tracking));
        items.add(getResources().getString(R.string.stockade));
        items.add(getResources().getString(R.string.nostockade));
        items.add(getResources().getString(R.string.restringir_200m));
        items.add(getResources().getString(R.string.restringir_cancel));
        items.add(getResources().getString(R.string.off_boton_panico));
        items.add(getResources().getString(R.string.send_c30s));
        items.add(getResources().getString(R.string.send_cmin));
        items.add(getResources().getString(R.string.stop_track));
        items.add(getResources().getString(R.string.reset_password));
        items.add(getResources().getString(R.string.ver_logs));

        // The dialog title is the device name, and the negative button only closes it.
        new MaterialDialog.Builder(getContext())
            .title(device.getName())
            .items(items)
            .itemsCallback((dialog, view, which, text) -> {
                // The device is handed to the tracking screen through a field of the application
                // object rather than an intent extra.
                if (text.equals(getResources().getString(R.string.tracking_history))) {
                    final CSEDnet csednet = ((CSEDnet)getActivity().getApplication());
                    csednet.currentDevice = device;
                    Intent i = new Intent(getActivity().getApplicationContext(), TrackingActivity.class);
                    startActivity(i);
                }

                else if (text.equals(getResources().getString(R.string.call))) {
                    // Without the phone permission it only asks for it; the user has to pick the
                    // entry again once it is granted.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    } else {
                        Intent i = new Intent(Intent.ACTION_CALL);
                        // Dials the device's stored number directly through ACTION_CALL.
                        i.setData(Uri.parse("tel:" + device.getPhone()));
                        startActivity(i);
                    }
                }
                else if (text.equals(getResources().getString(R.string.add_minumero))) {
                    // Command text is the keyword, the device pass, a space and the user's phone;
                    // with pass "P" and phone "N" it is "adminP N".
                    String cmd = "admin" + device.getPass() + " " + usuario.getPhone();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.del_minumero))) {
                    String cmd = "noadmin" + device.getPass() + " " + usuario.getPhone();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.activar_microfono))) {
                    // Keyword followed directly by the device pass with no separator; most entries
                    // below follow this form.
                    String cmd = "monitor" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.activate_drift_suppression))) {
                    String cmd = "suppress" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.deactivate_drift_suppression))) {
                    String cmd = "nosuppress" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.activar_tracking))) {
                    String cmd = "tracker" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.stockade))) {
                    // Sends nothing yet: it arms tap mode, clears both corners and records the
                    // device, and the command is built in onMapClick after two taps.
                    enable_touch = true;
                    iniLoc = null;
                    endLoc = null;
                    currentDevice = device;
                    Toast.makeText(getActivity().getApplicationContext(), "Toque la posición inicial (superior izquierda)", Toast.LENGTH_SHORT).show();
                }

                else if (text.equals(getResources().getString(R.string.nostockade))) {
                    String cmd = "nostockade" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.restringir_200m))) {
                    // Keyword plus pass, a space and a fixed argument.
                    String cmd = "move" + device.getPass() + " 0200";
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.restringir_cancel))) {
                    String cmd = "nomove" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.off_boton_panico))) {
                    // Fixed text without the device pass.
                    enviarComando(device.getId(), "help me!", text.toString());
                }

                else if (text.equals(getResources().getString(R.string.send_c30s))) {
                    // Interval command: keyword, pass appended at the end.
                    String cmd = "fix030s***n"+device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.send_cmin))) {
                    String cmd = "fix060s***n"+device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.stop_track))) {
                    String cmd = "nofix"+device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.reset_password))) {
                    // Sent without the device pass; the device id alone identifies the target.
                    String cmd = "reset_password";
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.ver_logs))) {
                    // The logs screen receives the device id as an intent extra.
                    Intent i = new Intent(getActivity().getApplicationContext(), LogsActivity.class);
                    i.putExtra("device_id", device.getId());
                    startActivity(i);
                }
            })
            .negativeText(R.string.action_close)
            .show();
    }

    /**
     * Vehicle counterpart of the person menu with its own list of labels; shared labels such as
     * call, stockade and logs act the same way.
     */
    public void listVehicleActions(final Device device) {
        ArrayList<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.tracking_history));
        items.add(getResources().getString(R.string.reporte_velocidades));
        items.add(getResources().getString(R.string.call));
        items.add(getResources().getString(R.string.add_minumero));
        items.add(getResources().getString(R.string.del_minumero));
        items.add(getResources().getString(R.string.open_doors));
        items.add(getResources().getString(R.string.detener_vehiculo));
        items.add(getResources().getString(R.string.reanudar_vehiculo));
        items.add(getResources().getString(R.string.alerta_velocidad));
        items.add(getResources().getString(R.string.cancelar_velocidad));
        items.add(getResources().getString(R.string.armar_vehiculo));
        items.add(getResources().getString(R.string.desarmar_vehiculo));
        items.add(getResources().getString(R.string.armar_silencioso));
        items.add(getResources().getString(R.string.cancelar_silencioso));
        items.add(getResources().getString(R.string.activar_microfono));
        items.add(getResources().getString(R.string.activar_tracking));
        items.add(getResources().getString(R.string.stockade));
        items.add(getResources().getString(R.string.nostockade));
        items.add(getResources().getString(R.string.activar_sms));
        items.add(getResources().getString(R.string.cancelar_sms));
        items.add(getResources().getString(R.string.off_boton_panico));
        items.add(getResources().getString(R.string.send_cmin));
        items.add(getResources().getString(R.string.reset_password));
        items.add(getResources().getString(R.string.ver_logs));

        new MaterialDialog.Builder(getContext())
            .title(device.getName())
            .items(items)
            .itemsCallback((dialog, view, which, text) -> {
                // The device is stored in the application object before the tracking screen
                // starts, as in the person menu.
                if (text.equals(getResources().getString(R.string.tracking_history))) {
                    Intent i = new Intent(getActivity().getApplicationContext(), TrackingActivity.class);
                    final CSEDnet csednet = ((CSEDnet)getActivity().getApplication());
                    csednet.currentDevice = device;
                    startActivity(i);
                }

                else if (text.equals(getResources().getString(R.string.reporte_velocidades))) {
                    // The speed report screen receives the device id as an extra.
                    Intent i = new Intent(getActivity().getApplicationContext(), ReporteVelocidadesActivity.class);
                    i.putExtra("device_id",device.getId());
                    startActivity(i);
                }

                else if (text.equals(getResources().getString(R.string.call))) {
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                    } else {
                        Intent i = new Intent(Intent.ACTION_CALL);
                        i.setData(Uri.parse("tel:" + device.getPhone()));
                        startActivity(i);
                    }
                }

                else if (text.equals(getResources().getString(R.string.open_doors))) {
                    // Keyword plus pass, sent after confirmation.
                    String cmd = "stop" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.detener_vehiculo))) {
                    String cmd = "stop" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.reanudar_vehiculo))) {
                    String cmd = "resume" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.detener_circuito))) {
                    String cmd = "stopelec" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.suministrar_circuito))) {
                    String cmd = "supplyelec" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.alertar_movimiento))) {
                    String cmd = "move" + device.getPass() + " 0020";
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.cancelar_movimiento))) {
                    String cmd = "nomove" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.alerta_velocidad))) {
                    // Keyword plus pass, a space and a fixed argument.
                    String cmd = "speed" + device.getPass() + " 090";
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.cancelar_velocidad))) {
                    String cmd = "nospeed" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.armar_vehiculo))) {
                    // Keyword plus pass; the four arm and silent entries below follow the same
                    // form.
                    String cmd = "arm" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.desarmar_vehiculo))) {
                    String cmd = "disarm" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.armar_silencioso))) {
                    String cmd = "silent" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.cancelar_silencioso))) {
                    String cmd = "loud" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.activar_microfono))) {
                    String cmd = "monitor" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.activar_tracking))) {
                    String cmd = "tracker" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.stockade))) {
                    // Same tap mode as in the person menu; the command is built when the second
                    // corner is tapped.
                    enable_touch = true;
                    iniLoc = null;
                    endLoc = null;
                    currentDevice = device;
                    Toast.makeText(getActivity().getApplicationContext(), "Toque la posición inicial (superior izquierda)", Toast.LENGTH_SHORT).show();
                }

                else if (text.equals(getResources().getString(R.string.nostockade))) {
                    String cmd = "nostockade" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.activar_sms))) {
                    // Keyword plus pass.
                    String cmd = "acc" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.cancelar_sms))) {
                    String cmd = "noacc" + device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.off_boton_panico))) {
                    // Fixed text without the device pass.
                    String cmd = "help me";
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.add_minumero))) {
                    // Same admin form as in the person menu: keyword, pass, space, user phone.
                    String cmd = "admin" + device.getPass() + " " + usuario.getPhone();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.del_minumero))) {
                    String cmd = "noadmin" + device.getPass() + " " + usuario.getPhone();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.send_c30s))) {
                    // The same interval labels as the person menu map to different command text
                    // for vehicles.
                    String cmd = "t030s**n"+device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.send_cmin))) {
                    String cmd = "t060s**n"+device.getPass();
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.reset_password))) {
                    // Sent without the device pass.
                    String cmd = "reset_password";
                    enviarComando(device.getId(), cmd, text.toString());
                }

                else if (text.equals(getResources().getString(R.string.ver_logs))) {
                    // The logs screen receives the device id as an intent extra.
                    Intent i = new Intent(getActivity().getApplicationContext(), LogsActivity.class);
                    i.putExtra("device_id", device.getId());
                    startActivity(i);
                }
            })
            .negativeText(R.string.action_close)
            .show();
    }

    /**
     * Asks for confirmation first; only the positive button shows progress and starts
     * SendCommendTask, so cancelling sends nothing. texto is both the dialog title and the "texto"
     * field of the request.
     */
    public void enviarComando(final String device_id, final String cmd, final String texto) {
        new MaterialDialog.Builder(getActivity())
            .title(texto)
            .content(R.string.confirmar_enviar_comando)
            .positiveText(R.string.action_send)
            .onPositive((dialog, which) -> {
                showProgress("Enviando...");
                sendCommendTask = new SendCommendTask(device_id, cmd, texto);
                sendCommendTask.execute((Void) null);
            })
            .negativeText(R.string.cancel)
            .show();
    }

    /**
     * Represents an asynchronous task used to send command to the device
     */
    public class SendCommendTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Message shown on failure; it starts empty and is replaced by the server error or an
         * exception message.
         */
        private String error;
        private String device_id;
        private String action;
        private String texto;

        SendCommendTask(String dev_id, String act, String txt) {
            device_id = dev_id;
            action = act;
            texto = txt;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A new client per command, closed in the finally block.
            HttpClient httpclient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String url = host+"devices/send/command";
                // Logs the endpoint URL at error level on each send.
                Log.e("URL", url);
                HttpPost httppost = new HttpPost(url);

                // Creo el json para enviar en el POST
                json.put("user_id",usuario.getId());
                json.put("token", usuario.getToken());
                // The body carries the user credentials, the command text as "action", the menu
                // label as "texto" and the device id.
                json.put("action", action);
                json.put("texto", texto);
                json.put("device_id", device_id);
                // Encoded as UTF-8, so accented menu labels reach the server intact.
                StringEntity se = new StringEntity(json.toString(), "UTF-8");
                httppost.setEntity(se);
                httppost.setHeader("Accept", "application/json");
                httppost.setHeader("Content-type", "application/json");
                // Ejecutamos la llamada POST
                HttpResponse resp = httpclient.execute(httppost);
                // Comprobamos si finalizo OK
                if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Recogemos los datos
                    String respStr = EntityUtils.toString(resp.getEntity());
                    // Analizamos el JSON
                    JSONObject respJSON = new JSONObject(respStr);
                    // Top-level values are flattened to strings, as in the device load.
                    Iterator<String> iter = respJSON.keys();
                    Map<String, String> params = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        params.put(key, respJSON.getString(key));
                    }
                    // Only status "OK" counts as success; otherwise the server's "error" value is
                    // shown.
                    if (params.get("status").equals("OK")) {
                        return true;

                    } else {
                        error = params.get("error");
                        return false;
                    }
                } else {
                    // Any status other than 200 is reported with a fixed connection message.
                    error = "Error de conexión";
                    return false;
                }

            } catch (UnsupportedEncodingException e) {
                // Each catch records the exception message and falls through to return false.
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                // Runs on every path, releasing the client.
                HttpClientUtils.closeQuietly(httpclient);
            }

            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the reference and dismisses the current progress dialog before reporting.
            sendCommendTask = null;
            progressDialog.dismiss();

            if (success) {
                // Success means only that the server answered "OK".
                Toast.makeText(getActivity().getApplicationContext(), "Enviado!", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation clears the reference and dismisses the dialog without a toast.
            sendCommendTask = null;
            progressDialog.dismiss();
        }
    }

    /**
     * The map view needs each fragment lifecycle event forwarded to it; the following overrides do
     * only that.
     */
    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Detaches the socket listener so no more updates are posted, stops location updates if
     * initMap ever started the engine, drops every pending handler task (initMap retries,
     * runnableCam, marker refreshes), and then destroys the map view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only this listener is removed; the shared socket itself is not disconnected here.
        this.socket.off("updateLocation", updateLocation);
        // Null when initMap never ran, for example when permission was denied.
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        mapView.onDestroy();
    }
}
