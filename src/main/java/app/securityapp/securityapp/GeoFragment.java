/*
 * Shows a Mapbox map with a marker for each node of one subscription, follows the device location,
 * and lets the user phone a node's contact from its info window. onCreateView reads the
 * subscription id and session credentials, then starts the map load and a background POST that
 * refills nodos; updateMarkers draws nodos once both are done. After the map style loads, initMap
 * polls until location permission is granted, starts the location engine and component, then
 * runnableCam polls until LastLocationCallback has stored a fix and centers the camera on it. The
 * fields handler, nodos, loadNodosTask and currentLocation are shared across these steps, and the
 * lifecycle overrides forward to mapView and pause or resume location updates.
 */
package app.securityapp.securityapp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.model.Nodo;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class GeoFragment extends Fragment implements OnMapReadyCallback,
        PermissionsListener {
    /**
     * Update interval handed to buildEngineRequest; the next constant caps how often updates may
     * arrive (500 ms).
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 500;
    private LocationEngine locationEngine;
    /**
     * One callback instance is used both to request and to remove updates, so
     * removeLocationUpdates in onPause matches the registration made in initializeLocationEngine
     * or onResume.
     */
    private final GeoFragment.LastLocationCallback callback =
            new GeoFragment.LastLocationCallback(this);

    private PermissionsManager permissionsManager;
    private MapView mapView;
    /**
     * Markers added by updateMarkers, emptied together with the map on every redraw.
     */
    private final List<Marker> mMarkers = new ArrayList<>();
    /**
     * Request code for the CALL_PHONE prompt; onRequestPermissionsResult matches on it.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3;

    /**
     * Every runnable in this class is posted here; onDestroyView removes initMap and runnableCam,
     * the two that re-post themselves.
     */
    private Handler handler = new Handler();
    /**
     * Null until onMapReady; updateMarkers checks it before drawing.
     */
    private MapboxMap mapboxMap = null;

    /**
     * Null until the first location fix; runnableCam keeps polling while it is null.
     */
    private Point currentLocation = null;
    private Activity activity;

    private ProgressDialog progressDialog;
    private String suscription_id;
    private CSEDnet csednet;
    private String host;
    private ArrayList<Nodo> nodos;
    /**
     * Non-null only while a node load is in flight, which is how onMapReady tells whether the
     * nodes are already loaded.
     */
    private LoadNodosTask loadNodosTask = null;
    private User usuario = new User();
    private FragmentManager fm;
    SessionManager session;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_geo, container, false);

        activity=getActivity();

        // Requires arguments that include "suscription_id"; without a Bundle this line throws.
        suscription_id = getArguments().getString("suscription_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // Stores this fragment in the application's geoFragment field.
        csednet = ((CSEDnet) getActivity().getApplication());
        csednet.geoFragment = this;
        fm=getFragmentManager();
        // The service URL is joined directly with "nodos/list", so it has to end with a path
        // separator.
        host = getString(R.string.service_url);
        nodos = new ArrayList<>();

        mapView = view.findViewById(R.id.mapView);
        // The saved state reaches mapView before getMapAsync, as the map's lifecycle forwarding
        // requires.
        mapView.onCreate(savedInstanceState);

        // The map load and the node load run in parallel. Markers are drawn by whichever of the
        // two finishes last (see updateMarkers).
        mapView.getMapAsync(this);
        loadNodos();

        return view;
    }

    @Override
    public void onMapReady(@NonNull final MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
        // When the load has already finished, its own posted redraw found no map, so markers are
        // drawn here; otherwise onPostExecute will post them.
        if (loadNodosTask == null) {
            handler.post(updateMarkers);
        }
        mapboxMap.setInfoWindowAdapter(new CustomInfoWindow(getActivity()));
        mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), new Style.OnStyleLoaded() {
            @Override
            public void onStyleLoaded(@NonNull Style style) {
                // Both branches post initMap after 100 ms; when permission is still missing,
                // initMap keeps polling until the grant arrives.
                if (PermissionsManager.areLocationPermissionsGranted(getActivity())) {
                    handler.postDelayed(initMap, 100);
                } else {
                    permissionsManager = new PermissionsManager((PermissionsListener) GeoFragment.this);
                    permissionsManager.requestLocationPermissions(getActivity());
                    handler.postDelayed(initMap, 100);
                }
            }
        });
    }

    Runnable initMap = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself every 1000 ms while permission is missing; it stops only once
            // granted or when onDestroyView removes it.
            if (PermissionsManager.areLocationPermissionsGranted(activity)) {
                // Working inside the style callback ensures the style is loaded before the
                // location component is activated; the engine starts first, then the component,
                // then the camera after 500 ms.
                mapboxMap.getStyle(new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        initializeLocationEngine();
                        enableLocationComponent(style);
                        handler.postDelayed(runnableCam,500);
                    }
                });
            }else{
                handler.postDelayed(initMap, 1000);
            }
        }
    };

    @SuppressWarnings({"MissingPermission"})
    private void initializeLocationEngine() {
        // Requests continuous updates and also the last known location, so currentLocation can be
        // set before the first fresh update arrives.
        locationEngine = LocationEngineProvider.getBestLocationEngine(getActivity());
        LocationEngineRequest request = buildEngineRequest();
        locationEngine.requestLocationUpdates(request, callback,  null);
        locationEngine.getLastLocation(callback);
    }

    private void enableLocationComponent(@NonNull Style loadedMapStyle) {
        LocationComponent locationComponent = mapboxMap.getLocationComponent();
        locationComponent.activateLocationComponent(activity, loadedMapStyle);
        locationComponent.setLocationComponentEnabled(true);
        // TRACKING makes the camera follow the location puck, and COMPASS renders the device
        // bearing on it.
        locationComponent.setCameraMode(CameraMode.TRACKING);
        locationComponent.setRenderMode(RenderMode.COMPASS);
    }

    /**
     * Point stores longitude first, so the values are reordered into LatLng(latitude, longitude)
     * at zoom 17.
     */
    private void setCameraPosition(Point location) {
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(location.latitude(), location.longitude()), 17));
    }

    /**
     * Uses the same zoom 17; it may be called only after onMapReady has set mapboxMap.
     */
    public void moveCamera(double lat, double lng){
        mapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat,lng), 17));
    }

    @Override
    public void onExplanationNeeded(List<String> permissionsToExplain) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,  String[] permissions, int[] grantResults) {
        // The location request, passed on by the activity, goes to the permissions manager.
        if (permissionsManager != null) {
            permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Only the CALL_PHONE code is handled here. An empty grantResults, as for a dismissed
        // prompt, counts as denied. No call is placed on grant, so the user must press "Llamar"
        // again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getActivity(),"Ya puede llamar",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(),"Debe aprobar el permiso para poder llamar",Toast.LENGTH_SHORT).show();
                }
                return;
        }
    }

    private LocationEngineRequest buildEngineRequest() {
        // High-accuracy updates roughly every 1000 ms, and never faster than one per 500 ms.
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    /**
     * Static and holding the fragment weakly, so the location engine keeping this callback does
     * not keep a destroyed fragment alive.
     */
    private static class LastLocationCallback implements LocationEngineCallback<LocationEngineResult> {

        private final WeakReference<GeoFragment> activityWeakReference;

        LastLocationCallback(GeoFragment activity) {
            this.activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            GeoFragment activity = activityWeakReference.get();

            if (activity != null) {
                Location location = result.getLastLocation();
                // A result without a location is ignored and the previous currentLocation stays.
                if (location == null) {
                    return;
                }
                // fromLngLat takes longitude first; for a fix at lat -12.1, lng -77.0 the Point is
                // (-77.0, -12.1).
                activity.updateCurrentLocation(Point.fromLngLat(location.getLongitude(), location.getLatitude()));
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; currentLocation stays unchanged, so runnableCam keeps
            // polling if no fix has come yet.
            Timber.e(exception);
        }
    }

    void updateCurrentLocation(Point lastLocation) {
        currentLocation = lastLocation;
    }

    public void loadNodos(){
        // The dialog blocks the UI until onPostExecute, onCancelled or onDestroyView dismisses it.
        showProgress("Cargando...");
        // Each new task's constructor empties nodos, so a reload starts from an empty list.
        loadNodosTask = new GeoFragment.LoadNodosTask();
        loadNodosTask.execute((Void) null);
    }

    /**
     * Loads the nodes of the subscription from the service.
     */
    public class LoadNodosTask extends AsyncTask<Void, Void, Boolean> {

        private String error;

        /**
         * Runs on the calling thread before any background work, so nodos is already empty while
         * the request is running.
         */
        LoadNodosTask() {
            nodos = new ArrayList<>();
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            // A fresh client is built for each run and always closed in the finally block.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {

                JSONObject jsonMessage = new JSONObject();
                String endpoint = host+ "nodos/list";
                HttpPost post = new HttpPost(endpoint);

                // The request body is a JSON object holding the session's user id and token and
                // the subscription id.
                jsonMessage.put("user_id", usuario.getId());
                jsonMessage.put("token", usuario.getToken());
                jsonMessage.put("suscription_id", suscription_id);

                StringEntity requestEntity = new StringEntity(
                        jsonMessage.toString());

                post.setEntity(requestEntity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response = httpClient.execute(post);

                // Any status other than 200 becomes "Error de conexión" without the body being
                // read.
                if(response.getStatusLine().getStatusCode() == 200) {

                    String body = EntityUtils.toString(response.getEntity());
                    JSONObject jsonWST = new JSONObject(body);

                    // Top-level values are copied as strings; getString turns a nested array or
                    // object into its JSON text, which is why "nodos" and each "location" are
                    // parsed again.
                    Iterator<String> iter = jsonWST.keys();
                    Map<String,String> wst = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonWST.getString(key);
                        wst.put(key,value);
                    }

                    // Only "OK" counts as success, and a response without a "status" key does not;
                    // otherwise the server's "error" text becomes the toast message.
                    if ("OK".equals(wst.get("status"))) {

                        // For example
                        // {"status":"OK","nodos":[{"_id":"a","name":"N1","location":{"lat":"-12.1","lng":"-77.0"}}]}
                        // yields one Nodo named N1 at lat -12.1, lng -77.0.
                        JSONArray array = new JSONArray(wst.get("nodos"));
                        for(int i = 0; i < array.length(); i++){
                            JSONObject o = array.getJSONObject(i);
                            Iterator<String> iter2 = o.keys();
                            Map<String,String> map = new HashMap<>();
                            while (iter2.hasNext()) {
                                String key = iter2.next();
                                String value = o.getString(key);
                                map.put(key,value);
                            }

                            Nodo n = new Nodo();
                            n.setId(map.get("_id"));
                            n.setName(map.get("name"));
                            n.setContact(map.get("contact"));
                            n.setAddress(map.get("address"));
                            n.setPhone(map.get("phone"));

                            // Each node's "location" must hold "lat" and "lng" values that parse
                            // as doubles.
                            JSONObject location = new JSONObject(map.get("location"));
                            Iterator<String> iter3 = location.keys();
                            Map<String,String> coors = new HashMap<>();
                            while (iter3.hasNext()) {
                                String key = iter3.next();
                                String value = location.getString(key);
                                coors.put(key,value);
                            }

                            n.setLat(Double.parseDouble(coors.get("lat")));
                            n.setLng(Double.parseDouble(coors.get("lng")));

                            nodos.add(n);
                        }
                        return true;
                    } else {
                        error = wst.get("error");
                    }
                }else{
                    error = "Error de conexi\u00f3n";
                }

            } catch (UnsupportedEncodingException e) {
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
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached on every path that did not return true: a non-OK status, a non-200 reply or
            // a caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Runs on the UI thread. Clearing loadNodosTask tells a later onMapReady to draw at
            // once; if the map is not ready, the posted redraw does nothing and onMapReady draws
            // instead.
            progressDialog.dismiss();
            loadNodosTask = null;
            if (success) {
                handler.postDelayed(updateMarkers, 10);
            } else {
                // Needs the fragment to still be attached, since getActivity supplies the context.
                Toast.makeText(getActivity().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            progressDialog.dismiss();
            loadNodosTask = null;
        }
    }

    /**
     * Builds three lines: the address, then "Contacto:" and "Teléfono:"; a null field is
     * concatenated as the text "null".
     */
    private String getSnippet(Nodo n){
        return n.getAddress() + "\nContacto: " + n.getContact() + "\nTel\u00e9fono: " + n.getPhone();
    }

    public void showProgress(String message){
        // A new dialog replaces the field on each call, and only the latest one can be dismissed
        // through it.
        progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        // Neither back nor an outside tap closes it, so only an explicit dismiss does.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    public void onPermissionResult(boolean granted) {
        if (granted) {
            // Location setup starts 500 ms after the grant. Any pending initMap poll is replaced
            // by this one, and none starts if a poll has already set it up.
            handler.removeCallbacks(initMap);
            if (locationEngine == null) {
                handler.postDelayed(initMap, 500);
            }
        } else {
            // A denial leaves any posted initMap polling, so location starts if the permission is
            // granted later.
            Toast.makeText(getActivity(),getResources().getString(R.string.gps_location_required),Toast.LENGTH_SHORT).show();
        }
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

        // locationEngine stays null until initMap has run, so the first resume after creation
        // skips this; later resumes re-register the callback removed in onPause.
        if (locationEngine != null) {
            locationEngine.requestLocationUpdates(buildEngineRequest(), callback, null);
        }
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
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the self-posting runnables so they stop touching mapboxMap once mapView is
        // destroyed.
        handler.removeCallbacks(initMap);
        handler.removeCallbacks(runnableCam);
        if (loadNodosTask != null) {
            // The dialog is dismissed here directly because onCancelled runs only after this
            // method returns.
            loadNodosTask.cancel(true);
            progressDialog.dismiss();
        }
        mapView.onDestroy();
    }

    /**
     * Builds each marker's info window; a tap on it looks up the node by marker title and offers
     * to call its phone.
     */
    private class CustomInfoWindow implements MapboxMap.InfoWindowAdapter {

        private LayoutInflater layoutInflater;

        private CustomInfoWindow(Context aContext) {
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            ViewHolder viewHolder = new ViewHolder();
            // A new view is inflated each time with no parent, and the ViewHolder lives only
            // inside this call.
            View customView = layoutInflater.inflate(R.layout.infowindow_network, null);
            viewHolder.infowindow = (RelativeLayout) customView.findViewById(R.id.infowindow);
            viewHolder.title = (TextView) customView.findViewById(R.id.title);
            viewHolder.description = (TextView) customView.findViewById(R.id.description);

            viewHolder.title.setText(marker.getTitle());
            viewHolder.description.setText(marker.getSnippet());
            // The marker is stored as the view's tag so the click listener can read it back.
            viewHolder.infowindow.setTag(marker);
            viewHolder.infowindow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Marker m = (Marker) v.getTag();

                    Nodo n = new Nodo();

                    // Matches the marker title against node names; if names repeat, the last match
                    // wins, and with no match the freshly built Nodo is used.
                    for(Nodo nodo : nodos){
                        if(m.getTitle().equals(nodo.getName())){
                            n = nodo;
                        }
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final Nodo selected = n;
                    builder.setMessage("\u00bfDesea llamar al contacto del nodo?\n" + n.getContact() + " | " + n.getPhone())
                            .setCancelable(false)
                            .setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Without CALL_PHONE, only the permission prompt appears and
                                    // its answer reaches onRequestPermissionsResult; with it,
                                    // ACTION_CALL dials the number straight away.
                                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                        requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);
                                    } else {
                                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                                        // The phone text is appended to "tel:" as it is, for
                                        // example "tel:5551234".
                                        callIntent.setData(Uri.parse("tel:" + selected.getPhone()));
                                        startActivity(callIntent);
                                    }
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            return customView;
        }

        /**
         * Holds the three views found in the inflated layout.
         */
        class ViewHolder {

            RelativeLayout infowindow;
            TextView description;
            TextView title;
        }
    }

    private Runnable runnableCam = new Runnable() {
        @Override
        public void run() {
            // Polls every 500 ms until the first fix, then centers on it once and stops
            // re-posting.
            if(currentLocation != null) {
                setCameraPosition(currentLocation);
            }else{
                handler.postDelayed(runnableCam, 500);
            }
        }
    };

    private Runnable updateMarkers = new Runnable() {
        @Override
        public void run() {
            // Does nothing until the map is ready; onMapReady then posts this again if the load
            // has finished.
            if(mapboxMap != null) {
                // Each load draws the map again, so a renamed or moved node leaves no
                // marker of what it was.
                mapboxMap.clear();
                mMarkers.clear();
                Marker marker;
                for (Nodo n : nodos) {
                    LatLng latLng = new LatLng(n.getLat(), n.getLng());
                    // Every node gets the same blue marker icon.
                    Icon icon = IconFactory.getInstance(getActivity()).fromResource(R.drawable.ic_marker_blue);
                    MarkerOptions options = new MarkerOptions();
                    options.position(latLng);
                    options.title(n.getName());
                    options.snippet(getSnippet(n));
                    options.icon(icon);
                    // Each added marker is kept in mMarkers in the same order as nodos.
                    marker = mapboxMap.addMarker(options);
                    mMarkers.add(marker);
                }
            }
        }
    };
}
