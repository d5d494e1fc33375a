/*
 * Shows one GPS device's recorded track for a single day on a Mapbox map, with a marker on a
 * chosen point. onCreate reads the signed-in user's id and token from SessionManager and splits
 * the "fecha" extra into a day part and a time part, then asks for the map. Once the style loads,
 * onMapReady stores the map and posts loadTracking, which starts LoadTrackingTask. The task posts
 * the request off the UI thread and parses the returned locations into Loc objects. Its
 * onPostExecute hands them to fillMap or toasts the error. onDestroy stops the polling runnable
 * and cancels any task still running.
 */
package app.securityapp.securityapp;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.Loc;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The day's track of the GPS device in the "device_id" extra (its _id) for the day of the "fecha"
 * extra ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss", as the speed report gives it). The track is a red
 * line, and the marker stands on the last point recorded at or before the time of "fecha".
 */
public class TrackSnapshotActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Used only in onCreate, to read the stored user id and token that every request sends.
     */
    SessionManager session;
    private User usuario = new User();
    private String host;
    private String device_id;
    private String fecha_txt = "";
    private String hora_txt = "";
    private Handler handler = new Handler();
    private ProgressDialog progressDialog;
    private MapView mapView;
    /**
     * Stays null until the style has loaded, so a non-null value means fillMap can draw on it.
     */
    private MapboxMap mapboxMap = null;
    /**
     * Non-null only while a request is in flight; both task callbacks reset it so onDestroy
     * cancels only a live task.
     */
    private LoadTrackingTask loadTrackingTask;

    /**
     * Waits in 100 ms steps until the map and its style are ready, then loads the track.
     */
    private Runnable loadTracking = new Runnable() {
        @Override
        public void run() {
            // The map is the precondition for fillMap, which the task's onPostExecute calls
            // without checking.
            if (mapboxMap != null) {
                showProgress(getResources().getString(R.string.loading));
                loadTrackingTask = new LoadTrackingTask();
                loadTrackingTask.execute((Void) null);
            } else {
                handler.postDelayed(loadTracking, 100);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Mapbox must be initialised with the access token before setContentView inflates the
        // MapView.
        Mapbox.getInstance(this, getString(R.string.mapbox_accessToken));
        setContentView(R.layout.activity_track_snapshot);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        host = getString(R.string.service_url);

        device_id = getIntent().getStringExtra("device_id");
        String fecha = getIntent().getStringExtra("fecha");
        if (fecha != null) {
            fecha = fecha.trim();
            // The day goes to the server; the time, if any, places the marker.
            fecha_txt = fecha.length() >= 10 ? fecha.substring(0, 10) : fecha;
            // For a 19-character "yyyy-MM-dd HH:mm:ss" value, index 10 is the separating space, so
            // hora_txt gets the "HH:mm:ss" tail. A 10- or 11-character value leaves hora_txt
            // empty, and the marker then stays on the first point.
            hora_txt = fecha.length() > 11 ? fecha.substring(11) : "";
        }
        // The title shows only the day part, or stays empty when the extra is missing.
        setTitle(fecha_txt);

        mapView = findViewById(R.id.mapView);
        // MapView needs each lifecycle call forwarded, starting here with the saved state; the
        // overrides below do the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(@NonNull MapboxMap mapboxMap) {
        mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/mapbox/streets-v11"), style -> {
            // The map is published only inside the style callback, so the polling runnable never
            // starts a load against a map without a style.
            this.mapboxMap = mapboxMap;
            handler.postDelayed(loadTracking, 10);
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be dismissed by the user; only the task's onPostExecute or onCancelled, or
     * onDestroy, closes it. Each call replaces the stored reference.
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

    /**
     * Draws the track. Points at exactly 0 latitude or longitude are dropped, as TrackingActivity
     * does.
     */
    public void fillMap(ArrayList<Loc> lista) {
        // Removes the polyline and marker from any earlier load before drawing again.
        mapboxMap.clear();
        List<LatLng> puntos = new ArrayList<>();
        Loc snapshot = null;
        for (Loc position : lista) {
            if (position.getLat() != 0 && position.getLng() != 0) {
                puntos.add(new LatLng(position.getLat(), position.getLng()));
                // The first point, or a later one recorded by then ("HH:mm:ss" texts compare in
                // time order).
                if (snapshot == null) {
                    snapshot = position;
                } else if (!hora_txt.isEmpty() && position.getHora() != null
                        && position.getHora().compareTo(hora_txt) <= 0) {
                    // A later qualifying point in the list replaces the earlier pick, so the
                    // result is the last one, in list order, whose time is at or before hora_txt.
                    // Example: with hora_txt "12:00:00" and points at "08:00:00", "11:59:59" and
                    // "12:30:00", the marker lands on "11:59:59".
                    snapshot = position;
                }
            }
        }
        // Null only when the list was empty or every point was dropped as a zero coordinate.
        if (snapshot == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.track_snapshot_empty), Toast.LENGTH_SHORT).show();
            return;
        }

        // The polyline is created empty and then given every kept point, in list order.
        Polyline polyline = mapboxMap.addPolyline(new PolylineOptions().color(Color.RED).width(5));
        polyline.setPoints(puntos);
        LatLng latLng = new LatLng(snapshot.getLat(), snapshot.getLng());
        // The marker's info window shows the point's time as its title and its speed text with a
        // "km/h" suffix.
        Marker marker = mapboxMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(snapshot.getHora())
                .snippet(snapshot.getSpeed() + " km/h"));
        // The camera centres on the marked point at zoom 15; it does not fit the whole track.
        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        // Selecting the marker opens its info window without a tap.
        mapboxMap.selectMarker(marker);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the 100 ms polling if the map never became ready before the activity ended.
        handler.removeCallbacks(loadTracking);
        if (loadTrackingTask != null) {
            // With a cancelled task, AsyncTask calls onCancelled instead of onPostExecute, so
            // fillMap is not reached.
            loadTrackingTask.cancel(true);
        }
        if (progressDialog != null) {
            // Dismissed here so the dialog's window does not outlive the activity.
            progressDialog.dismiss();
        }
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * Posts device_id and fecha as JSON to "devices/history", as TrackingActivity does.
     */
    public class LoadTrackingTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the text that onPostExecute toasts when doInBackground returns false.
         */
        private String error = "";
        /**
         * Filled on the background thread and read in onPostExecute on the UI thread, after
         * doInBackground has returned.
         */
        ArrayList<Loc> lista = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... params) {
            // try-with-resources closes the client on every path, including the early returns and
            // the exceptions.
            try (CloseableHttpClient httpclient = HttpClientBuilder.create().build()) {
                JSONObject request = new JSONObject();
                HttpPost httpPost = new HttpPost(host + "devices/history");
                request.put("user_id", usuario.getId());
                request.put("token", usuario.getToken());
                request.put("device_id", device_id);
                // Only the day part is sent; the time in hora_txt is used locally, to pick the
                // marker.
                request.put("fecha", fecha_txt);

                httpPost.setEntity(new StringEntity(request.toString()));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse response = httpclient.execute(httpPost);

                // Any status other than 200 gives the fixed connection-error text, and the body is
                // not read.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
                    // Every top-level value is flattened to a string with getString, so
                    // "locations" arrives as JSON text and is parsed again below.
                    Map<String, String> jsonArray = new HashMap<String, String>();
                    for (Iterator<String> iter = result.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        jsonArray.put(key, result.getString(key));
                    }
                    // A "status" of "OK" means success; any other value takes the server's "error"
                    // text as the message.
                    if (jsonArray.get("status").equals("OK")) {
                        JSONArray list = new JSONArray(jsonArray.get("locations"));
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject = list.getJSONObject(i);
                            Map<String, String> elemento = new HashMap<String, String>();
                            for (Iterator<String> iter = jsonObject.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                elemento.put(key, jsonObject.getString(key));
                            }
                            Loc location = new Loc();
                            // lat and lng arrive as strings (each row is flattened the same way)
                            // and are parsed to doubles here.
                            location.setLat(Double.parseDouble(elemento.get("lat")));
                            location.setLng(Double.parseDouble(elemento.get("lng")));
                            location.setHora(elemento.get("hora"));
                            location.setSpeed(elemento.get("speed"));
                            lista.add(location);
                        }
                        return true;
                    } else {
                        error = jsonArray.get("error");
                        return false;
                    }
                } else {
                    error = "Error de conexión";
                    return false;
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
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a later onDestroy does not cancel a finished task.
            loadTrackingTask = null;
            progressDialog.dismiss();
            if (success) {
                fillMap(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel, so the list is never drawn.
            loadTrackingTask = null;
            progressDialog.dismiss();
        }
    }
}
