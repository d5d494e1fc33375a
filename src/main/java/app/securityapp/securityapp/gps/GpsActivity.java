/*
 * Shows the GPS devices of the current subscription as markers on a map, alongside the phone's own
 * position, and lets the user send commands to a chosen device. onCreate connects the shared
 * socket, registers the subscription and listens for "updateLocation" events, then starts
 * LoadDevicesTask, which posts the user id, token and subscription id to the service. On success
 * that task replaces the device list and posts updateMarkers, which moves or creates one marker
 * per device name. Tapping a marker's info window opens an action list chosen by device type. Most
 * actions pass through enviarComando, which asks for confirmation before SendCommendTask posts the
 * command; the phone's own location is tracked only once location permission is granted.
 */
package app.securityapp.securityapp.gps;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.LogsActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.ReporteVelocidadesActivity;
import app.securityapp.securityapp.TrackingActivity;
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
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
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
 * Besides being the screen, the activity is the map-ready callback and the location-permission
 * listener, so the map setup and the permission flow both land back in methods of this class.
 */
public class GpsActivity
    extends AppCompatActivity
    implements OnMapReadyCallback, PermissionsListener {
  /**
   * Taken from the application object in onCreate; sent with the device list request, the socket
   * registration and the extras of child screens.
   */
  private String suscription_id;
  /**
   * Endpoint paths such as "devices/list" are appended by plain concatenation, so this base value
   * must end with the path separator.
   */
  private String host;
  /**
   * Starts empty; a successful LoadDevicesTask swaps in a whole new list, while socket events
   * change the Device objects inside it in place.
   */
  private ArrayList<Device> devices;
  private LocationEngine locationEngine;
  /**
   * One callback instance serves both the repeating updates and the one-off last-location request,
   * which lets the lifecycle methods remove it with a single call.
   */
  private final LastLocationCallback callback = new LastLocationCallback(this);
  /**
   * Requested update interval of one second for the location engine.
   */
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
  /**
   * The engine may deliver fixes as often as every 500 ms when they are available sooner.
   */
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
  /**
   * Markers are tied to devices only by title equal to the device name; nothing here removes them,
   * so a reload keeps old markers and adds one only for a name not seen before.
   */
  private final List<Marker> mMarkers = new ArrayList<>();
  private FragmentManager fm;
  /**
   * Created while the activity is constructed on the main thread, so work posted here, such as
   * updateMarkers from the socket listener, runs on the UI thread.
   */
  private Handler handler = new Handler();
  /**
   * Turns true on the first fix so the camera centres on the user only once, not on every update.
   */
  private boolean locationFound = false;
  private MapView mapView;
  private MapboxMap mapboxMap = null;
  /**
   * Latest phone position; while it is null the "move to current" button does nothing.
   */
  private Point currentLocation = null;
  /**
   * First corner of the geofence rectangle, set by the first map tap after the geofence action is
   * chosen.
   */
  private LatLng iniLoc = null;
  /**
   * Second corner; once both corners are set, further taps are ignored until the geofence action
   * is picked again and resets them.
   */
  private LatLng endLoc = null;
  /**
   * Stays true after the first geofence action; it is the null checks on the two corners that stop
   * later taps from sending again.
   */
  private Boolean enable_touch = false;
  /**
   * Device the pending geofence command is sent for, captured when the action is chosen and read
   * when the second tap arrives.
   */
  private Device currentDevice = null;
  /**
   * Shared by both tasks; showProgress replaces the reference on each call, so onPostExecute
   * dismisses whichever dialog was created last.
   */
  private ProgressDialog progressDialog;
  /**
   * Holds the running device-list task and is set back to null when it finishes or is cancelled.
   */
  private LoadDevicesTask loadDevicesTask = null;
  private SendCommendTask sendCommendTask = null;

  private CSEDnet csednet;
  SessionManager session;
  /**
   * Filled from the session in onCreate: id and token go into every request body, the phone number
   * into the admin commands.
   */
  private User usuario = new User();   // usuario actual
  private Socket socket;
  /**
   * Only created when onMapReady finds location permission missing; results are forwarded to it so
   * onPermissionResult gets called.
   */
  private PermissionsManager permissionsManager;

  /**
   * Socket listener for position pushes: copies the event's fields into a string map, finds the
   * device whose code equals "device_id" and updates its latitude, longitude, speed and timestamp.
   * Example: {"device_id":"X1","lat":"-12.05","lng":"-77.04","speed":"35","created":"..."} moves
   * the device with code X1 and sets its speed to 35.0.
   */
  private Emitter.Listener updateLocation = new Emitter.Listener() {
    @Override public void call(final Object... args) {
      try {
        // The payload is expected as a single JSONObject in the first argument.
        JSONObject data = (JSONObject) args[0];
        Map device_data = new HashMap();
        Iterator<String> keysIterator = data.keys();
        while (keysIterator.hasNext()) {
          String keyStr = keysIterator.next();
          // getString turns numbers into text as well, so "lat" arrives as a string whether the
          // server sent it quoted or not, ready for parseDouble below.
          String keyValue = data.getString(keyStr);
          device_data.put(keyStr, keyValue);
        }
        for (Device device : devices) {
          // Matching is on the device code, not on the server id that commands use.
          if (((String) device_data.get("device_id")).equals(device.getCode())) {
            device.setLat(Double.parseDouble((String) device_data.get("lat")));
            device.setLon(Double.parseDouble((String) device_data.get("lng")));
            device.setSpeed(Double.parseDouble((String) device_data.get("speed")));
            device.setCreated((String) device_data.get("created"));
            // The marker refresh is posted to the main-thread handler because this listener is
            // called by the socket; the return means at most one device is updated per event.
            handler.postDelayed(updateMarkers, 10);
            return;
          }
        }
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
  };

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gps);

    csednet = (CSEDnet) getApplication();
    // Publishes this instance on the application object so other screens can reach it.
    csednet.gpsActivity = this;
    suscription_id = csednet.currentSuscription.getId();

    session = new SessionManager(getApplicationContext());
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("id"));
    usuario.setToken(user.get("token"));
    usuario.setPhone(user.get("telefono"));

    socket = csednet.getSocket();
    socket.connect();
    // The subscription id is registered right after connecting, and the listener is attached on
    // the next line.
    socket.emit("register", suscription_id);
    socket.on("updateLocation", updateLocation);

    setTitle("Dispositivos GPS");

    fm = getSupportFragmentManager();

    host = getString(R.string.service_url);
    devices = new ArrayList<Device>();

    mapView = findViewById(R.id.mapView);
    // The map view needs the activity lifecycle forwarded to it, starting with onCreate before
    // getMapAsync; the remaining lifecycle methods below forward the rest.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);

    FloatingActionButton mov2current = (FloatingActionButton) findViewById(R.id.mov2Current);
    // Acts only once the map is ready and at least one fix has arrived; otherwise the tap is
    // ignored.
    mov2current.setOnClickListener(v -> {
      if (mapboxMap != null && currentLocation != null) {
        setCameraPosition(currentLocation);
      }
    });
    // The add button GpsFragment has; AddDeviceActivity reloads this screen through csednet.
    FloatingActionButton addDevice = (FloatingActionButton) findViewById(R.id.addDevice);
    addDevice.setOnClickListener(v -> {
      Intent i = new Intent(getApplicationContext(), AddDeviceActivity.class);
      // The new-device screen receives the same subscription id this screen uses.
      i.putExtra("suscription_id", suscription_id);
      startActivity(i);
    });

    // The list may arrive before onMapReady; in that case updateMarkers draws nothing and markers
    // appear on the next socket update or refresh.
    loadDevices();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.gps_menu, menu);
    return true;
  }

  /**
   * Home closes the screen and consumes the event; refresh and list fall through to the superclass
   * after acting, and so does any other item.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == android.R.id.home) {
      finish();
      return true;
    }
    else if (id == R.id.action_refresh_devices) {
      // Runs a fresh request, with its own progress dialog, on every press.
      loadDevices();
    }
    else if (id == R.id.action_list_devices) {
      Intent nuevoform = new Intent(getApplicationContext(), ListDevicesActivity.class);
      nuevoform.putExtra("suscription_id", suscription_id);
      startActivity(nuevoform);
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Stores the map, installs the custom info window and loads the street style; location display
   * is enabled only inside the style callback, because the location component needs a loaded
   * style.
   */
  @Override public void onMapReady(@NonNull final MapboxMap mbp) {
    mapboxMap = mbp;
    mbp.setInfoWindowAdapter(new CustomInfoWindow(this));
    Style.Builder streets = new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11");
    mbp.setStyle(streets, style -> {
      if (PermissionsManager.areLocationPermissionsGranted(this)) {
        enableLocation(style);
      }
      else {
        // Missing permission: the request is made here and the flow resumes in onPermissionResult
        // through the forwarding in onRequestPermissionsResult.
        permissionsManager = new PermissionsManager(this);
        permissionsManager.requestLocationPermissions(this);
      }
    });
  }

  /**
   * Starts the location engine, shows the user's position on the map, and adds the map click
   * listener that collects the two geofence corners.
   */
  private void enableLocation(@NonNull Style style) {
    initializeLocationEngine();
    initializeLocationComponent(style);
    mapboxMap.addOnMapClickListener(point -> {
      if (enable_touch) {
        if (iniLoc == null) {
          iniLoc = point;
          Toast.makeText(getApplicationContext(), "Toque la posición final (inferior derecha)",
              Toast.LENGTH_SHORT).show();
        }
        else if (endLoc == null) {
          // Example: with password 123456 and taps at (-12.0, -77.1) then (-12.1, -77.0), the
          // command text is "stockade123456 -12.0,-77.1;-12.1,-77.0".
          endLoc = point;
          // geocerca rectangular entre los dos puntos tocados
          String texto = "stockade" + currentDevice.getPass() + " " + iniLoc.getLatitude() + "," + iniLoc.getLongitude() + ";" + endLoc.getLatitude() + "," + endLoc.getLongitude();
          // Nothing is sent yet; enviarComando first asks for confirmation, using the geofence
          // label as the dialog title.
          enviarComando(currentDevice.getId(), texto, getResources().getString(R.string.stockade));
        }
      }
      // Returning false leaves the click unconsumed, so the map's own handling of the tap still
      // runs.
      return false;
    });
  }

  /**
   * Called only from enableLocation, after permission is known to be granted, which is why the
   * permission lint check is suppressed.
   */
  @SuppressLint("MissingPermission") private void initializeLocationEngine() {
    locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
    LocationEngineRequest request = buildEngineRequest();
    // Periodic updates built from the interval constants; the null looper lets the engine use the
    // calling thread's looper.
    locationEngine.requestLocationUpdates(request, callback, null);
    // Asks for the last known fix right away so the camera can centre without waiting for the
    // first periodic update.
    locationEngine.getLastLocation(callback);
  }

  /**
   * Shared by initializeLocationEngine and onResume so both request updates with the same priority
   * and intervals.
   */
  @NonNull private LocationEngineRequest buildEngineRequest() {
    return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
        .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
        .build();
  }

  @SuppressWarnings({ "MissingPermission" }) private void initializeLocationComponent(
      @NonNull Style loadedMapStyle) {
    LocationComponent loaded = mapboxMap.getLocationComponent();
    // Activated with the same engine that feeds callback, so the on-map position marker and
    // currentLocation come from the same fixes.
    loaded.activateLocationComponent(this, loadedMapStyle, locationEngine);
    loaded.setLocationComponentEnabled(true);
    // COMPASS render mode draws the user's position together with the device heading.
    loaded.setRenderMode(RenderMode.COMPASS);
  }

  /**
   * Animated move to the point at zoom 17, closer than the zoom 16 used by showDevice.
   */
  private void setCameraPosition(Point location) {
    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
        new LatLng(location.latitude(), location.longitude()), 17.0));
  }

  /**
   * Called by LastLocationCallback on every fix; the camera is moved only on the first fix, after
   * which the user can pan freely.
   */
  void updateCurrentLocation(final Point lastLocation) {
    currentLocation = lastLocation;
    if (!locationFound) {
      locationFound = true;
      setCameraPosition(lastLocation);
    }
  }

  /**
   * Location results go to the permissions manager. For the CALL_PHONE request code, the outcome
   * is shown only as a toast.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    // Location permission results reach the map library's manager only when it was created in
    // onMapReady.
    if (permissionsManager != null) {
      permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    switch (requestCode) {
      // After a grant the user must pick the call action again; the call is not placed
      // automatically.
      case MY_PERMISSIONS_REQUEST_CALL_PHONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Toast.makeText(this, "Ya puede llamar", Toast.LENGTH_SHORT).show();
        }
        else {
          Toast.makeText(this, "Debe aprobar el permiso para poder llamar", Toast.LENGTH_SHORT)
              .show();
        }
        return;
      }
    }
  }

  /**
   * Each call shows a new non-cancellable dialog and starts a new task; the dialog stays until the
   * task's onPostExecute or onCancelled dismisses it.
   */
  public void loadDevices() {
    showProgress("Cargando...");
    loadDevicesTask = new LoadDevicesTask();
    loadDevicesTask.execute((Void) null);
  }

  /**
   * Moves the camera without animation to the device with the given code at zoom 16; if several
   * devices share a code the last one wins, and nothing happens when the map is not ready or the
   * code is unknown.
   */
  public void showDevice(String id) {
    for (Device d : devices) {
      if (id.equals(d.getCode())) {
        if (mapboxMap != null) {
          mapboxMap.moveCamera(
              CameraUpdateFactory.newLatLngZoom(new LatLng(d.getLat(), d.getLon()), 16.0));
        }
      }
    }
  }

  /**
   * The dialog cannot be cancelled by back or by touching outside, so it blocks input until a task
   * dismisses it.
   */
  public void showProgress(String texto) {
    progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(texto);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  @Override public void onLowMemory() {
    super.onLowMemory();
    mapView.onLowMemory();
  }

  @Override protected void onStart() {
    super.onStart();
    mapView.onStart();
  }

  /**
   * Updates are requested again only when the engine exists, that is, after location was enabled;
   * before that the map callbacks start it.
   */
  @Override protected void onResume() {
    super.onResume();
    mapView.onResume();
    if (locationEngine != null) {
      locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
    }
  }

  /**
   * Stops location updates while the screen is not in the foreground; onResume requests them
   * again.
   */
  @Override protected void onPause() {
    super.onPause();
    mapView.onPause();
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  @Override protected void onStop() {
    super.onStop();
    mapView.onStop();
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    mapView.onDestroy();
    // Detaches only this activity's listener; the socket itself stays connected on the application
    // object.
    socket.off("updateLocation", updateLocation);
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  /**
   * Required by PermissionsListener; no explanation is shown before the request.
   */
  @Override public void onExplanationNeeded(List<String> permissionsToExplain) {

  }

  /**
   * On a grant, enableLocation runs once the map's style is available; on a denial only a toast is
   * shown and the map keeps working without the user's position.
   */
  @Override public void onPermissionResult(boolean granted) {
    if (granted) {
      mapboxMap.getStyle(this::enableLocation);
    }
    else {
      Toast.makeText(this, getResources().getString(R.string.gps_location_required),
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Static class holding only a weak reference, so the location engine's hold on the callback does
   * not keep a finished activity alive.
   */
  private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

    private final WeakReference<GpsActivity> activityWeakReference;

    LastLocationCallback(GpsActivity activity) {
      this.activityWeakReference = new WeakReference<>(activity);
    }

    /**
     * Fixes that arrive after the activity was collected, or results without a location, are
     * dropped.
     */
    @Override public void onSuccess(LocationEngineResult result) {
      GpsActivity activity = activityWeakReference.get();
      if (activity != null) {
        Location location = result.getLastLocation();
        if (location == null) {
          return;
        }
        // Point takes longitude first, unlike LatLng which takes latitude first.
        activity.updateCurrentLocation(
            Point.fromLngLat(location.getLongitude(), location.getLatitude()));
      }
    }

    /**
     * Failures are only logged; currentLocation keeps its previous value.
     */
    @Override public void onFailure(@NonNull Exception exception) {
      Timber.e(exception);
    }
  }

  /**
   * For each device, updates every marker whose title equals the device name, or else adds a new
   * marker with an icon by type: "V" vehicle, "P" person, "A" animal, and the default icon for any
   * other type. Example: devices "Auto" and "Juan" with only an "Auto" marker on the map move that
   * marker and add a new one for Juan.
   */
  private Runnable updateMarkers = new Runnable() {
    @Override public void run() {
      // Runs only once the map exists; before that the call does nothing.
      if (mapboxMap != null) {
        for (Device d : devices) {
          LatLng position = new LatLng(d.getLat(), d.getLon());
          boolean found = false;
          for (final Marker marker : mMarkers) {
            // Because matching is by title, two devices with the same name update the same markers
            // and only the first one gets a marker.
            if (marker.getTitle().equals(d.getName())) {
              marker.setPosition(position);
              marker.setSnippet(getSnippet(d));
              found = true;
            }
          }
          if (found) {
            continue;
          }
          IconFactory factory = IconFactory.getInstance(GpsActivity.this);
          MarkerOptions markerOpt = new MarkerOptions();
          markerOpt.position(position);
          markerOpt.title(d.getName());
          markerOpt.snippet(getSnippet(d));
          if (d.getType().equals("V")) {
            markerOpt.icon(factory.fromResource(R.drawable.ic_marker_vehiculo));
          }
          else if (d.getType().equals("P")) {
            markerOpt.icon(factory.fromResource(R.drawable.ic_marker_persona));
          }
          else if (d.getType().equals("A")) {
            markerOpt.icon(factory.fromResource(R.drawable.ic_marker_animal));
          }
          Marker maker = mapboxMap.addMarker(markerOpt);
          mMarkers.add(maker);
        }
      }
    }
  };

  /**
   * Builds the info-window text from the device timestamp, parsed as "yyyy-MM-dd HH:mm:ss" in the
   * phone's default time zone, and its speed. Example: a fix five minutes old at speed 42.0 gives
   * a relative phrase such as "5 minutes ago" followed by ", a 42.0 km/h".
   */
  private String getSnippet(Device d) {
    String whenStr = "";
    Date now = new Date();
    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    df.setTimeZone(TimeZone.getDefault());
    try {
      Date when = df.parse(d.getCreated());
      // The third argument of 1000 ms sets the smallest unit shown to seconds.
      whenStr = DateUtils.getRelativeTimeSpanString(when.getTime(), now.getTime(), 1000).toString();
      whenStr += ", a " + d.getSpeed() + " km/h";
    }
    catch (ParseException e) {
      // When parsing fails the method returns an empty string, so the speed is left out as well.
      e.printStackTrace();
    }
    return whenStr;
  }

  /**
   * Builds the marker popup from a layout with the marker's title and snippet, and opens the
   * action list for the device whose name equals the title when the popup is clicked.
   */
  private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

    private LayoutInflater layoutInflater;

    private CustomInfoWindow(Context aContext) {
      layoutInflater = LayoutInflater.from(aContext);
    }

    class ViewHolder {
      RelativeLayout infowindow;
      TextView title, description;
    }

    @Override public View getInfoWindow(Marker marker) {
      ViewHolder holder = new ViewHolder();
      // A new view is inflated for every popup; ViewHolder only groups the found views and nothing
      // is reused.
      View view = layoutInflater.inflate(R.layout.infowindow_network, null);
      holder.infowindow = (RelativeLayout) view.findViewById(R.id.infowindow);
      holder.title = (TextView) view.findViewById(R.id.title);
      holder.description = (TextView) view.findViewById(R.id.description);
      holder.title.setText(marker.getTitle());
      holder.description.setText(marker.getSnippet());
      // The marker is stored as the view's tag so the click listener can recover which marker was
      // clicked.
      holder.infowindow.setTag(marker);
      holder.infowindow.setOnClickListener(v -> {
        Marker m = (Marker) v.getTag();
        // Starts from an empty Device; if several devices share the title the last one in the list
        // is used.
        Device dispositivo = new Device();
        for (Device d : devices) {
          if (d.getName().equals(m.getTitle())) {
            dispositivo = d;
          }
        }
        // Only person and vehicle types open a menu; other types, such as "A", open none.
        if (dispositivo.getType().equals("P")) {
          listPersonActions(dispositivo);
        }
        else if (dispositivo.getType().equals("V")) {
          listVehicleActions(dispositivo);
        }
      });
      return view;
    }
  }

  /**
   * Lists the person actions and runs the one picked. The branch is chosen by comparing the picked
   * text with each resource string, so it depends on the labels, not on list positions. Most
   * actions build command text as a keyword followed by the device password and send it through
   * enviarComando with the label as the confirmation title.
   */
  public void listPersonActions(final Device device) {
    ArrayList<String> acciones = new ArrayList<String>();
    acciones.add(getResources().getString(R.string.tracking_history));
    acciones.add(getResources().getString(R.string.call));
    acciones.add(getResources().getString(R.string.add_minumero));
    acciones.add(getResources().getString(R.string.del_minumero));
    acciones.add(getResources().getString(R.string.activar_microfono));
    acciones.add(getResources().getString(R.string.activate_drift_suppression));
    acciones.add(getResources().getString(R.string.deactivate_drift_suppression));
    acciones.add(getResources().getString(R.string.activar_tracking));
    acciones.add(getResources().getString(R.string.stockade));
    acciones.add(getResources().getString(R.string.nostockade));
    acciones.add(getResources().getString(R.string.restringir_200m));
    acciones.add(getResources().getString(R.string.restringir_cancel));
    acciones.add(getResources().getString(R.string.off_boton_panico));
    acciones.add(getResources().getString(R.string.send_c30s));
    acciones.add(getResources().getString(R.string.send_cmin));
    acciones.add(getResources().getString(R.string.stop_track));
    acciones.add(getResources().getString(R.string.reset_password));
    acciones.add(getResources().getString(R.string.ver_logs));

    new MaterialDialog.Builder(this).title(device.getName())
        .items(acciones)
        .itemsCallback(new MaterialDialog.ListCallback() {
          @Override
          public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
            // The device travels to the history screen through the application object, not through
            // an intent extra.
            if (text.equals(getResources().getString(R.string.tracking_history))) {
              csednet.currentDevice = device;
              Intent intent = new Intent(getApplicationContext(), TrackingActivity.class);
              startActivity(intent);
            }
            else if (text.equals(getResources().getString(R.string.call))) {
              // Without the CALL_PHONE permission only the request is made; its outcome is
              // reported by onRequestPermissionsResult under request code 3.
              if (ContextCompat.checkSelfPermission(GpsActivity.this, Manifest.permission.CALL_PHONE)
                  != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(GpsActivity.this,
                    new String[] { Manifest.permission.CALL_PHONE },
                    MY_PERMISSIONS_REQUEST_CALL_PHONE);
              }
              else {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + device.getPhone()));
                startActivity(intent);
              }
            }
            else if (text.equals(getResources().getString(R.string.add_minumero))) {
              // Admin commands add the signed-in user's phone number after a space, as read from
              // the session in onCreate.
              enviarComando(device.getId(),
                  "admin" + device.getPass() + " " + usuario.getPhone(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.del_minumero))) {
              enviarComando(device.getId(),
                  "noadmin" + device.getPass() + " " + usuario.getPhone(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.activar_microfono))) {
              enviarComando(device.getId(), "monitor" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.activate_drift_suppression))) {
              enviarComando(device.getId(), "suppress" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.deactivate_drift_suppression))) {
              enviarComando(device.getId(), "nosuppress" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.activar_tracking))) {
              enviarComando(device.getId(), "tracker" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.stockade))) {
              // Only arms the two-tap selection and resets both corners; the command is built and
              // sent from the map click listener in enableLocation.
              enable_touch = true;
              iniLoc = null;
              endLoc = null;
              currentDevice = device;
              Toast.makeText(getApplicationContext(), "Toque la posición inicial (superior izquierda)",
                  Toast.LENGTH_SHORT).show();
            }
            else if (text.equals(getResources().getString(R.string.nostockade))) {
              enviarComando(device.getId(), "nostockade" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.restringir_200m))) {
              // The " 0200" argument is appended after the password, separated by a space.
              enviarComando(device.getId(), "move" + device.getPass() + " 0200", text.toString());
            }
            else if (text.equals(getResources().getString(R.string.restringir_cancel))) {
              enviarComando(device.getId(), "nomove" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.off_boton_panico))) {
              // This command and reset_password are sent without the device password.
              enviarComando(device.getId(), "help me!", text.toString());
            }
            else if (text.equals(getResources().getString(R.string.send_c30s))) {
              enviarComando(device.getId(), "fix030s***n" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.send_cmin))) {
              enviarComando(device.getId(), "fix060s***n" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.stop_track))) {
              enviarComando(device.getId(), "nofix" + device.getPass(), text.toString());
            }
            else if (text.equals(getResources().getString(R.string.reset_password))) {
              enviarComando(device.getId(), "reset_password", text.toString());
            }
            else if (text.equals(getResources().getString(R.string.ver_logs))) {
              // The logs screen gets the server device id, not the device code.
              Intent intent = new Intent(getApplicationContext(), LogsActivity.class);
              intent.putExtra("device_id", device.getId());
              startActivity(intent);
            }
          }
        })
        .negativeText(R.string.action_close)
        .show();
  }

  /**
   * Lists the vehicle actions and runs the picked one, following the same pattern as
   * listPersonActions, with a speed report and more vehicle commands. The dialog shows only the
   * labels added to acciones, so a branch fires only when its label is also in that list.
   */
  public void listVehicleActions(final Device device) {
    ArrayList<String> acciones = new ArrayList<String>();
    acciones.add(getResources().getString(R.string.tracking_history));
    acciones.add(getResources().getString(R.string.reporte_velocidades));
    acciones.add(getResources().getString(R.string.call));
    acciones.add(getResources().getString(R.string.add_minumero));
    acciones.add(getResources().getString(R.string.del_minumero));
    acciones.add(getResources().getString(R.string.open_doors));
    acciones.add(getResources().getString(R.string.detener_vehiculo));
    acciones.add(getResources().getString(R.string.reanudar_vehiculo));
    acciones.add(getResources().getString(R.string.alerta_velocidad));
    acciones.add(getResources().getString(R.string.cancelar_velocidad));
    acciones.add(getResources().getString(R.string.armar_vehiculo));
    acciones.add(getResources().getString(R.string.desarmar_vehiculo));
    acciones.add(getResources().getString(R.string.armar_silencioso));
    acciones.add(getResources().getString(R.string.cancelar_silencioso));
    acciones.add(getResources().getString(R.string.activar_microfono));
    acciones.add(getResources().getString(R.string.activar_tracking));
    acciones.add(getResources().getString(R.string.stockade));
    acciones.add(getResources().getString(R.string.nostockade));
    acciones.add(getResources().getString(R.string.activar_sms));
    acciones.add(getResources().getString(R.string.cancelar_sms));
    acciones.add(getResources().getString(R.string.off_boton_panico));
    acciones.add(getResources().getString(R.string.send_cmin));
    acciones.add(getResources().getString(R.string.reset_password));
    acciones.add(getResources().getString(R.string.ver_logs));

    new MaterialDialog.Builder(this).title(device.getName())
        .items(acciones)
        .itemsCallback((dialog, itemView, position, text) -> {
          if (text.equals(getResources().getString(R.string.tracking_history))) {
            Intent intent = new Intent(getApplicationContext(), TrackingActivity.class);
            csednet.currentDevice = device;
            startActivity(intent);
          }
          else if (text.equals(getResources().getString(R.string.reporte_velocidades))) {
            // The speed report receives the server device id as an extra.
            Intent intent = new Intent(getApplicationContext(), ReporteVelocidadesActivity.class);
            intent.putExtra("device_id", device.getId());
            startActivity(intent);
          }
          else if (text.equals(getResources().getString(R.string.call))) {
            if (ContextCompat.checkSelfPermission(GpsActivity.this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
              ActivityCompat.requestPermissions(GpsActivity.this,
                  new String[] { Manifest.permission.CALL_PHONE },
                  MY_PERMISSIONS_REQUEST_CALL_PHONE);
            }
            else {
              Intent intent = new Intent(Intent.ACTION_CALL);
              intent.setData(Uri.parse("tel:" + device.getPhone()));
              startActivity(intent);
            }
          }
          else if (text.equals(getResources().getString(R.string.open_doors))) {
            // This action and the stop-vehicle action below send the same command text.
            enviarComando(device.getId(), "stop" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.detener_vehiculo))) {
            enviarComando(device.getId(), "stop" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.reanudar_vehiculo))) {
            enviarComando(device.getId(), "resume" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.detener_circuito))) {
            enviarComando(device.getId(), "stopelec" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.suministrar_circuito))) {
            enviarComando(device.getId(), "supplyelec" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.alertar_movimiento))) {
            enviarComando(device.getId(), "move" + device.getPass() + " 0020", text.toString());
          }
          else if (text.equals(getResources().getString(R.string.cancelar_movimiento))) {
            enviarComando(device.getId(), "nomove" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.alerta_velocidad))) {
            // The speed alert carries the fixed argument " 090" after the password.
            enviarComando(device.getId(), "speed" + device.getPass() + " 090", text.toString());
          }
          else if (text.equals(getResources().getString(R.string.cancelar_velocidad))) {
            enviarComando(device.getId(), "nospeed" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.armar_vehiculo))) {
            enviarComando(device.getId(), "arm" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.desarmar_vehiculo))) {
            enviarComando(device.getId(), "disarm" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.armar_silencioso))) {
            enviarComando(device.getId(), "silent" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.cancelar_silencioso))) {
            enviarComando(device.getId(), "loud" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.activar_microfono))) {
            enviarComando(device.getId(), "monitor" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.activar_tracking))) {
            enviarComando(device.getId(), "tracker" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.stockade))) {
            // Same two-tap geofence flow as for persons; the second map tap triggers the send.
            enable_touch = true;
            iniLoc = null;
            endLoc = null;
            currentDevice = device;
            Toast.makeText(getApplicationContext(), "Toque la posición inicial (superior izquierda)",
                Toast.LENGTH_SHORT).show();
          }
          else if (text.equals(getResources().getString(R.string.nostockade))) {
            enviarComando(device.getId(), "nostockade" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.activar_sms))) {
            enviarComando(device.getId(), "acc" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.cancelar_sms))) {
            enviarComando(device.getId(), "noacc" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.off_boton_panico))) {
            // Sent without the device password, and without the trailing "!" used in the person
            // list.
            enviarComando(device.getId(), "help me", text.toString());
          }
          else if (text.equals(getResources().getString(R.string.add_minumero))) {
            enviarComando(device.getId(),
                "admin" + device.getPass() + " " + usuario.getPhone(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.del_minumero))) {
            enviarComando(device.getId(),
                "noadmin" + device.getPass() + " " + usuario.getPhone(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.send_c30s))) {
            // Person and vehicle versions of these timed commands use different keyword forms.
            enviarComando(device.getId(), "t030s**n" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.send_cmin))) {
            enviarComando(device.getId(), "t060s**n" + device.getPass(), text.toString());
          }
          else if (text.equals(getResources().getString(R.string.reset_password))) {
            enviarComando(device.getId(), "reset_password", text.toString());
          }
          else if (text.equals(getResources().getString(R.string.ver_logs))) {
            Intent intent = new Intent(getApplicationContext(), LogsActivity.class);
            intent.putExtra("device_id", device.getId());
            startActivity(intent);
          }
        })
        .negativeText(R.string.action_close)
        .show();
  }

  /**
   * Shows a confirmation titled with the action label; only the positive button starts
   * SendCommendTask, and cancelling sends nothing.
   */
  public void enviarComando(final String device_id, final String accion, final String texto) {
    new MaterialDialog.Builder(this).title(texto)
        .content(R.string.confirmar_enviar_comando)
        .positiveText(R.string.action_send)
        .onPositive((dialog, which) -> {
          // Shows the progress dialog before the task starts; the task's onPostExecute or
          // onCancelled dismisses it.
          showProgress("Enviando...");
          // A new task is created on every confirmation; the field only tracks the latest one.
          sendCommendTask = new SendCommendTask(device_id, accion, texto);
          sendCommendTask.execute((Void) null);
        })
        .negativeText(R.string.cancel)
        .show();
  }

  /**
   * Posts {user_id, token, suscription_id} as JSON to host plus "devices/list" and parses the
   * reply into a private list that is applied on the main thread in onPostExecute.
   */
  public class LoadDevicesTask extends AsyncTask<Void, Void, Boolean> {

    private String error;
    /**
     * Filled in the background and handed over as a whole on success, so the shown list never
     * holds a partial result.
     */
    private ArrayList<Device> gps_devices = new ArrayList<Device>();

    LoadDevicesTask() {
      this.error = "";
    }

    /**
     * Succeeds only on HTTP 200 with "status" equal to "OK" and every row parsed. Each object
     * level is flattened into a map of strings, and nested values ("devices", "location") are
     * parsed again from those strings.
     */
    @Override protected Boolean doInBackground(Void... params) {
      boolean success = false;
      // A fresh client per run, closed in the finally block below.
      CloseableHttpClient httpClient = HttpClientBuilder.create().build();
      try {
        JSONObject jsonParam = new JSONObject();
        String postURL = host + "devices/list";
        HttpPost post = new HttpPost(postURL);
        jsonParam.put("user_id", usuario.getId());
        jsonParam.put("token", usuario.getToken());
        jsonParam.put("suscription_id", suscription_id);
        // The body is encoded as UTF-8 so accented names and labels survive.
        StringEntity postEntity = new StringEntity(jsonParam.toString(), "UTF-8");
        post.setEntity(postEntity);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");
        HttpResponse response = httpClient.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        // Any other status code keeps success false and reports a generic connection error.
        if (statusCode == 200) {
          HttpEntity entity = response.getEntity();
          String result = EntityUtils.toString(entity);
          JSONObject json = new JSONObject(result);
          Iterator<String> keysIterator = json.keys();
          Map<String, String> jsonData = new HashMap<String, String>();
          while (keysIterator.hasNext()) {
            String keyStr = keysIterator.next();
            String keyValue = json.getString(keyStr);
            jsonData.put(keyStr, keyValue);
          }
          // The server's "error" text is shown to the user; the early return still passes through
          // finally, so the client is closed.
          if (!jsonData.get("status").equals("OK")) {
            this.error = jsonData.get("error");
            return false;
          }

          // getString turned the array into text, so it is parsed back into a JSONArray here.
          JSONArray datos = new JSONArray(jsonData.get("devices"));
          for (int i = 0; i < datos.length(); i++) {
            JSONObject row = datos.getJSONObject(i);
            Iterator<String> dataIter = row.keys();
            Map<String, String> rdata = new HashMap<String, String>();
            while (dataIter.hasNext()) {
              String rkeyStr = dataIter.next();
              // Every row value becomes a string, including numbers and nested objects.
              String rkeyValue = row.getString(rkeyStr);
              rdata.put(rkeyStr, rkeyValue);
            }
            Device gpsd = new Device();
            gpsd.setSuscriptionId(rdata.get("suscription_id"));
            gpsd.setId(rdata.get("_id"));
            gpsd.setCode(rdata.get("code"));
            gpsd.setPass(rdata.get("pass"));
            gpsd.setName(rdata.get("name"));
            gpsd.setType(rdata.get("type"));
            gpsd.setPhone(rdata.get("phone"));
            // Speed must be numeric text, because it goes straight to parseDouble.
            gpsd.setSpeed(Double.parseDouble(rdata.get("speed")));
            gpsd.setCreated(rdata.get("created"));
            // Location is optional; a device without it keeps whatever coordinates Device starts
            // with.
            if (rdata.get("location") != null) {
              JSONObject loc = new JSONObject(rdata.get("location").toString());
              Iterator<String> locIt = loc.keys();
              Map<String, String> locdata = new HashMap<String, String>();
              while (locIt.hasNext()) {
                String ldkey = locIt.next();
                String ldvalue = loc.getString(ldkey);
                locdata.put(ldkey, ldvalue);
              }
              // Longitude is read only when latitude is present, so the pair is set together.
              if (locdata.get("lat") != null) {
                gpsd.setLat(Double.parseDouble(locdata.get("lat")));
                gpsd.setLon(Double.parseDouble(locdata.get("lng")));
              }
            }
            gps_devices.add(gpsd);
          }
          // Reached only after every row has been added to gps_devices.
          success = true;
        }
        else {
          // Generic message used for any status other than 200.
          this.error = "Error de conexión";
        }
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      catch (ClientProtocolException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      catch (IOException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      catch (JSONException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      finally {
        // Runs on every path, including the early return on a non-OK status.
        try {
          httpClient.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      return success;
    }

    /**
     * Runs on the main thread: dismisses the dialog, then either installs the new list and posts a
     * marker refresh, or shows the error text as a toast.
     */
    @Override protected void onPostExecute(final Boolean success) {
      progressDialog.dismiss();
      loadDevicesTask = null;
      if (success) {
        // Later socket updates change the Device objects of this new list; markers already on the
        // map are found again by name.
        devices = gps_devices;
        handler.postDelayed(updateMarkers, 10);
      }
      else {
        // The text is the server's error, the generic connection message, or the exception
        // message.
        Toast.makeText(getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Cancellation only closes the dialog and clears the field; the current list is left as it
     * was.
     */
    @Override protected void onCancelled() {
      progressDialog.dismiss();
      loadDevicesTask = null;
    }
  }

  /**
   * Posts {user_id, token, action, texto, device_id} as JSON to host plus "devices/send/command".
   * "action" carries the command text built by the menus, and "texto" carries the label shown to
   * the user.
   */
  public class SendCommendTask extends AsyncTask<Void, Void, Boolean> {

    private String error;
    /**
     * Full command text, for example the keyword plus the device password.
     */
    private String action;
    /**
     * Human-readable label of the chosen action, also used as the confirmation title.
     */
    private String texto;
    private String device_id;

    /**
     * The argument order is device id, then command text, then label; enviarComando passes them in
     * that order.
     */
    SendCommendTask(String device_id, String action, String texto) {
      this.device_id = device_id;
      this.action = action;
      this.texto = texto;
      this.error = "";
    }

    /**
     * Same request and parse pattern as LoadDevicesTask, but success depends only on "status"
     * being "OK"; the rest of the reply is not used.
     */
    @Override protected Boolean doInBackground(Void... params) {
      boolean success = false;
      CloseableHttpClient httpClient = HttpClientBuilder.create().build();
      try {
        JSONObject jsonParam = new JSONObject();
        String postURL = host + "devices/send/command";
        // Logs the target URL at error level on every send.
        Log.e("URL", postURL);
        HttpPost post = new HttpPost(postURL);
        jsonParam.put("user_id", usuario.getId());
        jsonParam.put("token", usuario.getToken());
        jsonParam.put("action", this.action);
        jsonParam.put("texto", this.texto);
        jsonParam.put("device_id", this.device_id);
        StringEntity postEntity = new StringEntity(jsonParam.toString(), "UTF-8");
        post.setEntity(postEntity);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");
        HttpResponse response = httpClient.execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 200) {
          HttpEntity entity = response.getEntity();
          String result = EntityUtils.toString(entity);
          JSONObject json = new JSONObject(result);
          Iterator<String> keysIterator = json.keys();
          Map<String, String> jsonData = new HashMap<String, String>();
          while (keysIterator.hasNext()) {
            String keyStr = keysIterator.next();
            String keyValue = json.getString(keyStr);
            jsonData.put(keyStr, keyValue);
          }
          // A reply with any other status sends its "error" text back for the toast.
          if (jsonData.get("status").equals("OK")) {
            success = true;
          }
          else {
            this.error = jsonData.get("error");
            return false;
          }
        }
        else {
          // Generic message used for any status other than 200.
          this.error = "Error de conexión";
        }
      }
      catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      catch (ClientProtocolException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      catch (IOException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      catch (JSONException e) {
        e.printStackTrace();
        this.error = e.getMessage();
      }
      finally {
        try {
          httpClient.close();
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
      return success;
    }

    /**
     * Clears the field and dismisses the dialog, then toasts "Enviado!" or the error text.
     */
    @Override protected void onPostExecute(final Boolean success) {
      sendCommendTask = null;
      progressDialog.dismiss();
      if (success) {
        Toast.makeText(getApplicationContext(), "Enviado!", Toast.LENGTH_SHORT).show();
      }
      else {
        Toast.makeText(getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
      }
    }

    /**
     * Cancellation only clears the field and closes the dialog, with no toast.
     */
    @Override protected void onCancelled() {
      sendCommendTask = null;
      progressDialog.dismiss();
    }
  }

  /**
   * Request code shared by the CALL_PHONE permission request in both action lists and the check in
   * onRequestPermissionsResult.
   */
  private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;
}
