/*
 * Lets the user view and change a subscription's location on a Mapbox map. It loads the stored
 * location from a web service and draws it as a marker, then lets the user replace it with the
 * device's current position and post that back. onCreateView reads the subscription id argument
 * and the session credentials and starts the map. onMapReady loads a style and checks permissions,
 * then initMap starts the location engine, the location component, camera centering and
 * LoadLocationTask. The engine callback writes currentLocation, which several runnables on one
 * shared Handler poll every 500 ms, and each AsyncTask dismisses the progress dialog that
 * showProgress opened before it ran.
 */
package app.securityapp.securityapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.model.Suscription;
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

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.HttpClientUtils;
import cz.msebera.android.httpclient.entity.StringEntity;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Registered as the map-ready callback in onCreateView and as the PermissionsManager listener in
 * onMapReady, so both map setup and the permission outcome come back through this fragment.
 */
public class LocationFragment extends Fragment implements OnMapReadyCallback, PermissionsListener {
    /**
     * The engine request asks for a fix every 1000 ms but accepts one as often as every 500 ms.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;

    /**
     * Kept in a final field so the same instance given to requestLocationUpdates can be handed to
     * removeLocationUpdates in onDestroyView.
     */
    private final LastLocationCallback callback = new LastLocationCallback(this);
    /**
     * Collects each marker that showMarker adds to the map.
     */
    private final List<Marker> mMarkers = new ArrayList<>();

    SessionManager session;
    private ProgressDialog progressDialog;
    /**
     * Every delayed or retrying runnable is posted to this single handler, so onDestroyView can
     * cancel all of them with one call.
     */
    private Handler handler = new Handler();
    /**
     * The subscription's marker once showMarker has added it; while it is non-null, move2Current
     * moves it instead of adding another.
     */
    private Marker _marker = null;
    private FragmentManager fm;
    private String host;

    private Activity activity;
    private Suscription _suscription;
    private User usuario;
    /**
     * Latest device fix from the location engine, null until the first one arrives; runnableCam
     * and move2Current keep retrying while it is null.
     */
    private Point currentLocation = null;
    private MapboxMap mapboxMap = null;
    private PermissionsManager permissionsManager = null;
    private LocationEngine locationEngine;

    private MapView mapView;
    private FloatingActionButton saveLocationBtn;
    private LoadLocationTask loadLocationTask = null;
    private SaveLocationTask saveLocationTask;

    /**
     * The user object exists from construction so onCreateView only has to fill in the id and
     * token from the session.
     */
    public LocationFragment() {
        this.usuario =  new User();

    }

    /**
     * Mapbox.getInstance is called before the layout holding the MapView is inflated, as the map
     * library requires. getArguments() must carry "suscription_id", otherwise the call on it
     * throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Mapbox.getInstance(getActivity(),getString(R.string.mapbox_accessToken));
        View mView = inflater.inflate(R.layout.fragment_location, container, false);
        this._suscription =  new Suscription();
        this._suscription.setId(getArguments().getString("suscription_id"));
        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        getActivity().setTitle("Ubicación del inmueble");
        this.activity = getActivity();
        fm = getFragmentManager();
        this.host = getString(R.string.service_url);
        this.mapView = mView.findViewById(R.id.mapView);
        this.mapView.onCreate(savedInstanceState);
        this.mapView.onResume();
        // The map is set up asynchronously; control continues in onMapReady.
        this.mapView.getMapAsync(this);
        FloatingActionButton mCenterOnCurrent = mView.findViewById(R.id.move2Current);
        mCenterOnCurrent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no fix has arrived yet, move2Current reposts itself every 500 ms until one
                // does.
                handler.post(move2Current);
            }
        });
        saveLocationBtn =  mView.findViewById(R.id.saveLocation);
        saveLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDialog();
            }
        });
        // Hidden until move2Current has copied a new position into the subscription, so there is
        // nothing to save before then.
        saveLocationBtn.setVisibility(View.GONE);
        return mView;
    }

    /**
     * The style must finish loading before initMap runs, because enableLocationComponent needs a
     * loaded Style.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        this.mapboxMap.setStyle(
                new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"),
                new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        if(PermissionsManager.areLocationPermissionsGranted(getActivity())) {
                            // Permission already held: initMap starts after a 100 ms delay.
                            handler.postDelayed(initMap,100);
                        } else {
                            // This fragment is the listener, so the outcome arrives in
                            // onPermissionResult once LocationActivity forwards it here.
                            permissionsManager = new PermissionsManager(LocationFragment.this);
                            permissionsManager.requestLocationPermissions(getActivity());
                        }
                    }
                }
        );
    }

    /**
     * Subscribes the shared callback to repeating updates and also asks once for the last known
     * fix, so currentLocation can be set before the first periodic update. Callers reach this only
     * after initMap has checked location permission.
     */
    @SuppressLint("MissingPermission")
    private void initializeLocationEngine() {
        locationEngine = LocationEngineProvider.getBestLocationEngine(getActivity());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback, null);
        locationEngine.getLastLocation(callback);
    }

    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }
    /**
     * Shows the device position on the loaded style. TRACKING mode makes the camera follow the
     * device, and COMPASS mode also draws its bearing.
     */
    @SuppressLint("MissingPermission")
    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(activity, loadedMapStyle);
        locationComponent.setLocationComponentEnabled(true);
        locationComponent.setCameraMode(CameraMode.TRACKING);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * Animates to the point at zoom 17, the same zoom showMarker uses for the stored location.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    /**
     * The dialog is opened before the task starts; the task's onPostExecute or onCancelled
     * dismisses it.
     */
    public void loadLocation() {
        showProgress("Cargando...");
        loadLocationTask = new LocationFragment.LoadLocationTask();
        loadLocationTask.execute((Void) null);
    }

    /**
     * Rechecks permission every 1000 ms until it is granted. Once it is, it waits for the style
     * and then starts the engine, the location puck, a 500 ms delayed centering on the device and
     * the server load. When the load succeeds, showMarker then moves the camera to the stored
     * location.
     */
    Runnable initMap = new Runnable() {
        @Override
        public void run() {
            if(PermissionsManager.areLocationPermissionsGranted(activity)) {
                mapboxMap.getStyle(new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style loadedMapStyle) {
                        initializeLocationEngine();
                        enableLocationComponent(loadedMapStyle);
                        handler.postDelayed(runnableCam, 500);
                        loadLocation();
                    }
                });
            } else {
                handler.postDelayed(initMap,1000);
            }
        }
    };

    /**
     * Copies the current fix into the subscription so SaveLocationTask sends it. For example, a
     * fix at lat 12.0, lng -70.0 sets those two fields. An existing marker is moved there;
     * otherwise showMarker is posted to create one from the new fields. Without a fix it retries
     * every 500 ms.
     */
    private Runnable move2Current = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            if(currentLocation != null) {
                _suscription.setLat(currentLocation.latitude());
                _suscription.setLng(currentLocation.longitude());
                LatLng point = new LatLng(currentLocation.latitude(),currentLocation.longitude());
                if(_marker != null) {
                    _marker.setPosition(point);
                } else {
                    handler.postDelayed(showMarker,10);
                }

                // The save button appears only after a position has actually been copied.
                saveLocationBtn.setVisibility(View.VISIBLE);
            } else {
                handler.postDelayed(move2Current,500);
            }
        }
    };

    /**
     * Does nothing until onMapReady has stored the map. The marker uses the subscription's
     * description as its title and its address as its snippet.
     */
    private Runnable showMarker = new Runnable() {

        @Override
        public void run() {
            if(mapboxMap != null) {
                // A marker is drawn only when the stored latitude and longitude differ; otherwise
                // the camera is centered on the device position through runnableCam.
                if(_suscription.getLat() != _suscription.getLng()) {
                    Icon icon = IconFactory.getInstance(activity).fromResource(R.drawable.ic_marker_home);
                    LatLng point = new LatLng(_suscription.getLat(), _suscription.getLng());
                    MarkerOptions markerOptions =  new MarkerOptions();
                    markerOptions.position(point);
                    markerOptions.title(_suscription.getDescription());
                    markerOptions.snippet(_suscription.getAddress());
                    markerOptions.icon(icon);
                    // Kept in _marker so later move2Current calls move this marker instead of
                    // adding a new one.
                    _marker = mapboxMap.addMarker(markerOptions);
                    mMarkers.add(_marker);
                    mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(point.getLatitude(), point.getLongitude()), 17.00));
                } else {
                    handler.postDelayed(runnableCam,500);
                }
            }

        }
    };

    /**
     * Polls every 500 ms until the engine has delivered a fix, then centers the camera on it once.
     */
    private Runnable runnableCam = new Runnable() {
        @SuppressLint("MissingPermission")
        @Override
        public void run() {
            if(currentLocation != null) {
                setCameraPosition(currentLocation);
            } else {
                handler.postDelayed(runnableCam,500);
            }
        }
    };

    /**
     * Builds a new dialog on each call and overwrites the field, so the tasks dismiss whichever
     * dialog was opened last. It cannot be cancelled by the back button or by an outside touch, so
     * it stays up until a task ends.
     */
    public void showProgress(String text) {
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * The MapView must receive each fragment lifecycle event, and the overrides below forward only
     * that.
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
     * Pending runnables are removed first so none can reach the map after it is destroyed.
     * Location updates are stopped before the MapView is torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacksAndMessages(null);
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Forwards the result only when onMapReady created a PermissionsManager; the manager then
     * reports back through onPermissionResult.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    /**
     * A grant starts initMap after 500 ms. A refusal only shows a toast, so neither the location
     * engine nor the server load is started.
     */
    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            handler.postDelayed(initMap,500);
        } else {
            Toast.makeText((getActivity()), getResources().getString(R.string.gps_location_required), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation before saving. Only the positive button opens the progress dialog and
     * starts SaveLocationTask; the negative button just closes the dialog.
     */
    public void saveDialog() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.save_location)
                .content(R.string.confirm_save_location)
                .positiveText(R.string.action_save)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        showProgress("Guardando...");
                        saveLocationTask = new LocationFragment.SaveLocationTask();
                        saveLocationTask.execute((Void) null);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Static and holding the fragment weakly, so the location engine keeping this callback does
     * not keep the fragment alive. Results are dropped when the fragment has been collected or
     * when they carry no location.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<LocationFragment> activityWeakReference;

        LastLocationCallback(LocationFragment activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            LocationFragment activity = activityWeakReference.get();
            if (activity != null) {
                Location location = result.getLastLocation();
                if (location == null) {
                    return;
                }
                // Point.fromLngLat takes longitude first, matching the order the engine's Location
                // values are passed in here.
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; currentLocation keeps its previous value, and the polling
            // runnables keep waiting.
            Timber.e(exception);
        }
    }

    /**
     * Only stores the point; runnableCam and move2Current pick it up on their next poll.
     */
    void updateCurrentLocation(Point location) {
        currentLocation = location;
    }

    /**
     * Posts the user id, token and subscription id as JSON to the host's "suscriptions/load" path.
     * On HTTP 200 with status "OK" it copies description, address and coordinates into
     * _suscription and returns true. Every other path stores a message in error and returns false.
     */
    public class LoadLocationTask extends AsyncTask<Void, Void, Boolean> {
        private String error = "";
        LoadLocationTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String URL = host + "suscriptions/load";
                Log.e("URL",URL);
                HttpPost request = new HttpPost(URL);
                json.put("user_id", usuario.getId());
                json.put("token",usuario.getToken());
                json.put("suscription_id", _suscription.getId());
                StringEntity params2 = new StringEntity(json.toString());
                request.setEntity(params2);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resp = EntityUtils.toString(response.getEntity());
                    JSONObject respObj = new JSONObject(resp);
                    // Flattens the top-level response into a string map. A nested object such as
                    // "suscription" becomes its JSON text, which is parsed again below.
                    Iterator keys = respObj.keys();
                    Map<String, String> mappedJson = new HashMap<String, String>() ;
                    while ( keys.hasNext() ) {
                        String key = (String) keys.next();
                        mappedJson.put(key, respObj.getString(key));
                    }
                    if(mappedJson.get("status").equals("OK")) {
                        respObj = new JSONObject(mappedJson.get("suscription"));
                        keys = respObj.keys();
                        mappedJson = new HashMap<String, String>() ;
                        while ( keys.hasNext() ) {
                            String key = (String) keys.next();
                            mappedJson.put(key, respObj.getString(key));
                        }
                        _suscription.setDescription(mappedJson.get("description"));
                        _suscription.setAddress(mappedJson.get("address"));
                        // The coordinates are only overwritten when the subscription carries a
                        // "location" key.
                        if(mappedJson.get("location")!=null) {
                            // location is stored as [lng, lat]
                            JSONArray location = new JSONArray(mappedJson.get("location"));
                            // For example, a location of [-70.0, 12.0] gives lat 12.0 and lng
                            // -70.0.
                            _suscription.setLat(Double.parseDouble(location.get(1).toString()));
                            _suscription.setLng(Double.parseDouble(location.get(0).toString()));
                        }
                        return true;
                    } else {
                        this.error = mappedJson.get("error");
                    }
                } else {
                    // Any status other than 200 produces this fixed message, without reading the
                    // response body.
                    this.error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } finally {
                // The client is closed on every path, including the early return true.
                HttpClientUtils.closeQuietly(httpClient);
            }
            return false;
        }

        /**
         * Runs on the UI thread after doInBackground. On success it posts showMarker to draw the
         * loaded location, and on failure it toasts the stored error. The surrounding catch
         * swallows any exception, for example when getActivity() returns null after the fragment
         * has been detached.
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            try {
                progressDialog.dismiss();
                loadLocationTask = null;
                if(success) {
                    handler.postDelayed(showMarker,10);
                } else {
                    Toast.makeText(getActivity().getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ex) {};
        }

        /**
         * Cancellation skips onPostExecute, so the dialog and the task field are cleared here
         * instead.
         */
        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            loadLocationTask = null;
        }
    }

    /**
     * Posts the same credentials, plus the subscription's current lat and lng, to the host's
     * "suscriptions/change/location" path. Only the response's status field is checked, and a
     * failure message is taken from its "error" field.
     */
    public class SaveLocationTask extends AsyncTask<Void, Void, Boolean> {
        private String error = "";
        SaveLocationTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String URL = host + "suscriptions/change/location";
                Log.e("URL",URL);
                HttpPost request = new HttpPost(URL);
                json.put("user_id", usuario.getId());
                json.put("token",usuario.getToken());
                json.put("suscription_id", _suscription.getId());
                // These are the values move2Current copied from the device fix, or the loaded ones
                // if move2Current never ran.
                json.put("lat", _suscription.getLat());
                json.put("lng", _suscription.getLng());
                StringEntity params2 = new StringEntity(json.toString());
                request.setEntity(params2);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(request);
                if (response.getStatusLine().getStatusCode() == 200) {
                    String resp = EntityUtils.toString(response.getEntity());
                    JSONObject respObj = new JSONObject(resp);
                    Iterator keys = respObj.keys();
                    Map<String, String> mappedJson = new HashMap<String, String>() ;
                    while ( keys.hasNext() ) {
                        String key = (String) keys.next();
                        mappedJson.put(key, respObj.getString(key));
                    }
                    if(mappedJson.get("status").equals("OK")) {
                        return true;
                    } else {
                        this.error = mappedJson.get("error");
                    }
                } else {
                    this.error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                this.error = e.getMessage();
            } finally {
                HttpClientUtils.closeQuietly(httpClient);
            }

            return false;
        }

        /**
         * On success the save button is hidden again until the next move2Current. The toasts use
         * the activity stored in onCreateView rather than calling getActivity().
         */
        @Override
        protected void onPostExecute(final Boolean success) {
            saveLocationTask = null;
            progressDialog.dismiss();
            if(success) {
                saveLocationBtn.setVisibility(View.GONE);
                Toast.makeText(activity.getApplicationContext(),"Guardado!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(activity.getApplicationContext(), this.error, Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * Clears the task field and dismisses the dialog, because onPostExecute does not run after
         * a cancel.
         */
        @Override
        protected void onCancelled() {
            saveLocationTask = null;
            progressDialog.dismiss();
        }
    }

}
