/*
 * Shows a video camera's stored position on a Mapbox map and, for the admin and superadmin roles,
 * lets the user move it to the device's current position and send that to the service. onCreate
 * reads the session user and the intent extras, and onMapReady loads the style and checks location
 * permission. initMap then starts the location engine, whose callback fills currentLocation. The
 * runnables on the shared main-thread handler poll that field every 500 ms until a fix arrives.
 * move2Current copies the fix into cameraLocation and reveals the save button; saveDialog starts
 * SaveLocationTask, which posts the position and, on success, updates the application's camera
 * data and finishes the activity.
 */
package app.securityapp.securityapp.video;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.DialogAction;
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

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings( {"MissingPermission"})
public class CameraLocationActivity extends AppCompatActivity implements OnMapReadyCallback, PermissionsListener {

  private PermissionsManager permissionsManager;

  // Asks for updates every 1000 ms but accepts them as often as every 500 ms (half of this value).
  private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
  private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;
  // The same instance is passed to requestLocationUpdates, getLastLocation and
  // removeLocationUpdates, so removal finds the registration made earlier.
  private final LastLocationCallback callback = new LastLocationCallback(this);
  private final List<Marker> mMarkers = new ArrayList<>();
  // Built while the activity is constructed on the main thread, so every posted runnable runs on
  // the UI thread and can touch the map and views.
  private Handler handler = new Handler();
  // Stays null until showMarker adds the marker; move2Current uses null to choose between moving
  // the marker and scheduling its creation.
  private Marker _marker = null;
  private MapboxMap mapboxMap = null;
  private MapView mapView;
  private LocationEngine locationEngine;
  // Null until the location callback delivers the first fix; move2Current, showMarker and
  // runnableCam reschedule themselves while it is null.
  private Point currentLocation = null;
  private FloatingActionButton saveLocationBtn;

  // Starts at the position passed in the intent and is overwritten by move2Current;
  // SaveLocationTask sends whatever it holds at that time.
  private LatLng cameraLocation = null;
  private String video_camera_id;
  private String name;
  private CSEDnet csednet;
  private FragmentManager fm;
  private String host;
  private User usuario = new User();
  private ProgressDialog progressDialog;
  private SaveLocationTask saveLocationTask;
  private String rol = "";
  SessionManager session;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera_location);
    // Session class instance
    session = new SessionManager(getApplicationContext());
    // The id and token read here go into the body of the save request.
    HashMap<String, String> user = session.getUserDetails();
    usuario.setId(user.get("id"));
    usuario.setToken(user.get("token"));
    csednet = (CSEDnet) getApplication();
    fm = getSupportFragmentManager();
    host = getString(R.string.service_url);
    video_camera_id = getIntent().getStringExtra("video_camera_id");
    rol = getIntent().getStringExtra("rol");
    cameraLocation = new LatLng();
    // A missing extra yields 0, so a camera without coordinates starts at latitude 0, longitude 0.
    cameraLocation.setLatitude(getIntent().getDoubleExtra("lat", 0));
    cameraLocation.setLongitude(getIntent().getDoubleExtra("lng", 0));
    name = getIntent().getStringExtra("name");
    mapView = findViewById(R.id.mapView);
    // MapView needs its own lifecycle calls; this one and those in onStart, onResume, onPause,
    // onStop, onLowMemory and onDestroy forward each event to it.
    mapView.onCreate(savedInstanceState);
    mapView.getMapAsync(this);
    FloatingActionButton fab = findViewById(R.id.move2Current);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Posted rather than called directly, because move2Current reposts itself through the
        // handler until a location fix exists.
        handler.post(move2Current);
      }
    });
    saveLocationBtn = findViewById(R.id.saveLocation);
    saveLocationBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        saveDialog();
      }
    });
    // Hidden until move2Current has taken a fix, and shown then only to the admin roles.
    saveLocationBtn.setVisibility(View.GONE);
    // For any other role the move button is hidden, so the screen only displays the camera's
    // position.
    if (!rol.equals("superadmin") && !rol.equals("admin")) {
      fab.setVisibility(View.GONE);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      // The toolbar's home arrow closes the activity.
      case android.R.id.home: {
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onMapReady(@NonNull MapboxMap map) {
    mapboxMap = map;
    mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"),
        new Style.OnStyleLoaded() {
          @Override
          public void onStyleLoaded(@NonNull Style style) {
            if (PermissionsManager.areLocationPermissionsGranted(CameraLocationActivity.this)) {
              // With permission already granted, setup starts 100 ms later on the handler.
              handler.postDelayed(initMap, 100);
            } else {
              // The answer comes back through onRequestPermissionsResult, which passes it to this
              // manager and then to onPermissionResult.
              permissionsManager = new PermissionsManager(CameraLocationActivity.this);
              permissionsManager.requestLocationPermissions(CameraLocationActivity.this);
            }
          }
        }
    );
  }

  Runnable initMap = new Runnable() {
    @Override
    public void run() {
      // Checks permission again and, while it is still missing, retries every 1000 ms.
      if (PermissionsManager.areLocationPermissionsGranted(CameraLocationActivity.this)) {
        mapboxMap.getStyle(new Style.OnStyleLoaded() {
          @Override
          public void onStyleLoaded(@NonNull Style style) {
            // The engine starts first so fixes begin arriving; the marker is scheduled after 10 ms
            // and the camera move after 500 ms, and both wait for a fix.
            initializeLocationEngine();
            enableLocationComponent(style);
            handler.postDelayed(runnableCam, 500);
            handler.postDelayed(showMarker, 10);
          }
        });
      } else {
        handler.postDelayed(initMap, 1000);
      }

    }
  };

  @SuppressWarnings( {"MissingPermission"})
  private void initializeLocationEngine() {
    locationEngine = LocationEngineProvider.getBestLocationEngine(this);

    LocationEngineRequest request = buildEngineRequest();
    // Continuous updates keep currentLocation fresh, and getLastLocation delivers any cached fix
    // at once through the same callback.
    locationEngine.requestLocationUpdates(request, callback, null);
    locationEngine.getLastLocation(callback);
  }

  @SuppressLint("MissingPermission")
  private LocationEngineRequest buildEngineRequest() {
    LocationEngineRequest request = new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
        .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
        .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS).build();
    return request;
  }

  @SuppressWarnings( {"MissingPermission"})
  private void enableLocationComponent(@NonNull Style style) {
    LocationComponent locationComponent = mapboxMap.getLocationComponent();
    locationComponent.activateLocationComponent(this, style);
    locationComponent.setLocationComponentEnabled(true);
    // TRACKING makes the camera follow the device; the animateCamera calls in showMarker and
    // runnableCam move it again.
    locationComponent.setCameraMode(CameraMode.TRACKING);
    locationComponent.setRenderMode(RenderMode.COMPASS);
  }

  private Runnable move2Current = new Runnable() {
    @Override
    public void run() {
      // Retries every 500 ms until a fix exists, then moves the camera point to the device's
      // coordinates.
      if (currentLocation != null) {
        cameraLocation.setLatitude(currentLocation.latitude());
        cameraLocation.setLongitude(currentLocation.longitude());
        if (_marker != null) {
          _marker.setPosition(cameraLocation);
        } else {
          // Removing any pending showMarker first means only one run is queued, so a single marker
          // is created.
          handler.removeCallbacks(showMarker);
          handler.postDelayed(showMarker, 10);
        }
        if(rol.equals("superadmin") || rol.equals("admin")) {
          saveLocationBtn.setVisibility(View.VISIBLE);
        }
      } else {
        handler.postDelayed(move2Current, 500);
      }
    }
  };

  private void setCameraPosition(Point location) {
    // Zoom level 17, the same level showMarker uses for the camera's position.
    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
            location.latitude(), location.longitude()), 17));
  }

  private Runnable showMarker = new Runnable() {
    @Override
    public void run() {

      // While the map is not ready, nothing is drawn and nothing is rescheduled.
      if (mapboxMap != null) {
        if (currentLocation == null) {
          // No location fix yet, try again later
          handler.postDelayed(showMarker, 500);
        } else if (currentLocation.latitude() != currentLocation.longitude()) {
          // Reached only when the current fix's latitude differs from its longitude; the marker
          // sits at cameraLocation, the camera's position, not at the device's fix.
          Icon icon = IconFactory.getInstance(CameraLocationActivity.this)
              .fromResource(R.drawable.ic_marker_blue);

          MarkerOptions options = new MarkerOptions();
          options.position(cameraLocation);
          options.title(name);
          options.icon(icon);

          // Kept in _marker so later moves reposition this marker instead of adding another one.
          _marker = mapboxMap.addMarker(options);
          mMarkers.add(_marker);
          mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
              cameraLocation, 17));
        } else {
          // When the fix's latitude equals its longitude, no marker is added and only the camera
          // move to the device is scheduled.
          handler.postDelayed(runnableCam, 500);
        }
      }
    }
  };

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

  public void showProgress(String mensaje) {
    // It cannot be cancelled by back or outside touches, so it stays up until SaveLocationTask's
    // onPostExecute or onCancelled dismisses it.
    progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
    progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(mensaje);
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  @Override
  public void onStart() {
    super.onStart();
    mapView.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
    // The engine exists only after initMap has run; this re-registers the updates that onPause
    // removed.
    if (locationEngine != null) {
      locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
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
    mapView.onDestroy();
    // Drops every pending runnable on the handler so none of them reaches the map after it is
    // destroyed.
    handler.removeCallbacksAndMessages(null);
    if (locationEngine != null) {
      locationEngine.removeLocationUpdates(callback);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The manager exists only when permission had to be requested in onMapReady.
    if (permissionsManager != null) {
      permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onExplanationNeeded(List<String> permissionsToExplain) {

  }

  @Override
  public void onPermissionResult(boolean granted) {
    if (granted) {
      // Once permission is granted, setup runs after 500 ms; if it is refused, only a message is
      // shown and the map gets no location features.
      handler.postDelayed(initMap, 500);
    } else {
      Toast.makeText(this, getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
    }
  }

  public void saveDialog() {
    new MaterialDialog.Builder(this)
        .title(R.string.save_location)
        .content(R.string.confirm_save_location)
        .positiveText(R.string.action_save)
        .onPositive(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
            // The progress dialog must exist before the task starts, because onPostExecute and
            // onCancelled dismiss it.
            showProgress("Guardando...");
            saveLocationTask = new SaveLocationTask();
            saveLocationTask.execute((Void) null);
          }
        })
        .negativeText(R.string.cancel)
        .show();
  }

  public class SaveLocationTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Holds the message shown in a toast when the save fails.
     */
    private String error = "";

    SaveLocationTask() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      // A new client is created for each request and closed in the finally block whatever the
      // outcome.
      CloseableHttpClient httpClient = HttpClientBuilder.create().build();
      try {
        JSONObject json = new JSONObject();
        String METHOD_NAME = "video/cameras/location";
        // The path is appended directly to the configured service URL, with no separator added.
        String url = host + METHOD_NAME;
        Log.e("URL", url);
        HttpPost post = new HttpPost(url);
        // The JSON body carries the user's id and token, the camera id and the coordinates from
        // cameraLocation.
        json.put("user_id", usuario.getId());
        json.put("token", usuario.getToken());
        json.put("video_camera_id", video_camera_id);
        json.put("lat",cameraLocation.getLatitude());
        json.put("lng",cameraLocation.getLongitude());

        StringEntity entity = new StringEntity(json.toString());
        post.setEntity(entity);
        post.setHeader("Accept", "application/json");
        post.setHeader("Content-type", "application/json");
        HttpResponse response = httpClient.execute(post);
        // Only status 200 is parsed; any other status produces a generic connection error message.
        if (response.getStatusLine().getStatusCode() == 200) {
          String output = EntityUtils.toString(response.getEntity());
          JSONObject row = new JSONObject(output);
          // Each top-level value is read with getString, so nested objects or numbers end up as
          // their text form in the map.
          Iterator<String> keys = row.keys();
          Map<String, String> items = new HashMap<String, String>();
          while (keys.hasNext()) {
            String key = keys.next();
            String value = row.getString(key);
            items.put(key, value);
          }
          String status = items.get("status");

          // Success requires status "OK"; any other status takes the server's error field as the
          // message.
          if (status.equals("OK")) {
            return true;
          } else {
            error = items.get("error");
          }

        } else {
          error = "Error de conexi\u00f3n";
        }
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        // In each catch block the exception message becomes the text shown to the user.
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
        try {
          httpClient.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      // Every path that did not return true ends here.
      return false;
    }

    @Override
    protected void onPostExecute(final Boolean correcto) {
      // Runs on the UI thread, so it may dismiss the dialog and change views.
      saveLocationTask = null;
      progressDialog.dismiss();

      if (correcto) {
        saveLocationBtn.setVisibility(View.GONE);
        Toast.makeText(getApplicationContext(),"Guardado!", Toast.LENGTH_SHORT).show();
        // When the camera list screen is alive it reloads its list; otherwise the cached camera at
        // cameraIndex gets the new coordinates in place.
        if (csednet.listVideoCamerasActivity != null) {
          csednet.listVideoCamerasActivity.listDevices();
        } else {
          if (csednet.videoCameras.get(csednet.cameraIndex) != null) {
            csednet.videoCameras.get(csednet.cameraIndex).setLat(cameraLocation.getLatitude());
            csednet.videoCameras.get(csednet.cameraIndex).setLng(cameraLocation.getLongitude());
          }
        }
        // The screen closes only after a successful save; on failure it stays open so the user can
        // retry.
        finish();
      } else {
        Toast.makeText(getApplicationContext(),error, Toast.LENGTH_SHORT).show();
      }
    }

    @Override
    protected void onCancelled() {
      saveLocationTask = null;
      progressDialog.dismiss();
    }
  }

  // Called from LastLocationCallback, so every reported fix replaces the previous one.
  void updateCurrentLocation(Point location) {
    currentLocation = location;
  }

  // Static with a weak reference, so the location engine holding this callback does not keep a
  // destroyed activity in memory.
  private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

    private final WeakReference<CameraLocationActivity> activityWeakReference;

    LastLocationCallback(CameraLocationActivity activity) {
      this.activityWeakReference = new WeakReference<>(activity);
    }

    @Override
    public void onSuccess(LocationEngineResult result) {
      CameraLocationActivity activity = activityWeakReference.get();

      if (activity != null) {
        Location location = result.getLastLocation();

        // A result without a location is ignored, and currentLocation keeps its previous value.
        if (location == null) {
          return;
        }
        // Point.fromLngLat takes longitude first, the reverse of LatLng.
        Point currentLocation = Point.fromLngLat(location.getLongitude(), location.getLatitude());
        activity.updateCurrentLocation(currentLocation);
      }
    }

    @Override
    public void onFailure(@NonNull Exception exception) {
      // Failures are only logged; the polling runnables keep waiting for the next successful fix.
      Timber.e(exception);
    }
  }
}
