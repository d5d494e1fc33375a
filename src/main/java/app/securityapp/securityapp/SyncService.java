/*
 * Keeps location updates running in a started foreground service and forwards each fix to the
 * server. onCreate posts the ongoing notification and prepares the session, Volley queue and base
 * URL. onStartCommand checks the session's tracking flag and creates the location engine only
 * once, so repeated start commands reuse the running subscription. Fixes reach onLocation through
 * a weakly held callback on the main looper. Each fix rechecks the flag, saves the position and
 * queues a single-attempt POST. onDestroy unsubscribes from the engine before deciding whether to
 * ask for a restart.
 */
package app.securityapp.securityapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import app.securityapp.securityapp.util.SessionManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.android.core.location.LocationEngine;
import com.mapbox.android.core.location.LocationEngineCallback;
import com.mapbox.android.core.location.LocationEngineProvider;
import com.mapbox.android.core.location.LocationEngineRequest;
import com.mapbox.android.core.location.LocationEngineResult;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background location sync while tracking is enabled in the session: each position is stored with
 * SessionManager.updateLocation and posted to "tracking/location" under the session's tracking id.
 * It runs in the foreground, stops itself once tracking is disabled, and asks
 * SyncRestarterBroadcastReceiver to start it again when it is destroyed while tracking is still on.
 */
public class SyncService extends Service {
    /**
     * Used both to create the channel and to build the notification, so the two must match.
     */
    private static final String CHANNEL_ID = "tracking";
    /**
     * Fixed id, so each startForeground call replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Updates are requested every 60 s and delivered no more often than every 30 s.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000L;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 30000L;

    /**
     * One callback instance is passed to requestLocationUpdates, getLastLocation and
     * removeLocationUpdates, so removal matches the registration.
     */
    private final SyncLocationCallback callback = new SyncLocationCallback(this);
    private LocationEngine locationEngine;
    private SessionManager session;
    private RequestQueue queue;
    private String host;
    /**
     * Set when the location permission is missing, so onDestroy does not ask for a restart that
     * would fail the same way.
     */
    private boolean noPermission;

    @Override
    public void onCreate() {
        super.onCreate();
        // startForegroundService callers give the service a few seconds to call startForeground.
        startForeground(NOTIFICATION_ID, buildNotification());

        session = new SessionManager(getApplicationContext());
        queue = Volley.newRequestQueue(getApplicationContext());
        host = getString(R.string.service_url);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With tracking off the service stops, and START_NOT_STICKY keeps the system from
        // recreating it.
        if (!session.isTrackingEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A non-null engine means updates are already requested, so later start commands do not
        // subscribe again.
        if (locationEngine == null) {
            locationEngine = LocationEngineProvider.getBestLocationEngine(getApplicationContext());
            try {
                locationEngine.requestLocationUpdates(buildEngineRequest(), callback, Looper.getMainLooper());
                // Delivers any cached fix at once through the same callback, so the first post
                // does not wait a full interval.
                locationEngine.getLastLocation(callback);
            } catch (SecurityException e) {
                // No location permission: there is nothing to sync.
                Log.e("SyncService", "location permission missing", e);
                // Reset so onDestroy does not try to remove updates that were never registered.
                locationEngine = null;
                noPermission = true;
                stopSelf();
                return START_NOT_STICKY;
            }
        }
        // START_STICKY lets the system recreate the service after it is killed. The intent is
        // never read, so a null intent on restart is harmless.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        if (locationEngine != null) {
            locationEngine.removeLocationUpdates(callback);
        }
        super.onDestroy();
        // Killed while tracking is still on: the receiver starts the service again.
        if (session != null && session.isTrackingEnabled() && !noPermission) {
            sendBroadcast(new Intent(getApplicationContext(), SyncRestarterBroadcastReceiver.class));
        }
    }

    private LocationEngineRequest buildEngineRequest() {
        return new LocationEngineRequest.Builder(UPDATE_INTERVAL_IN_MILLISECONDS)
                .setPriority(LocationEngineRequest.PRIORITY_HIGH_ACCURACY)
                .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS)
                .build();
    }

    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Low importance posts the notification without
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.sync_channel_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(getApplicationContext(), TrackingMeActivity.class);
        // Tapping the notification opens TrackingMeActivity. FLAG_IMMUTABLE meets the mutability
        // flag requirement of newer Android versions.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.sync_notification_title))
                .setContentText(getString(R.string.sync_notification_text))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    /**
     * Keeps the position and sends it, unless tracking was disabled meanwhile.
     */
    void onLocation(Location location) {
        // Checked on every fix because tracking can be turned off while the service runs.
        if (!session.isTrackingEnabled()) {
            stopSelf();
            return;
        }
        // Saved before sending, so the locally stored position updates even when the post fails.
        session.updateLocation(location.getLatitude(), location.getLongitude());
        sendLocation(location.getLatitude(), location.getLongitude());
    }

    private void sendLocation(final double lat, final double lng) {
        // Id, token and tracking id are read on each fix, so session changes apply from the next
        // post on.
        HashMap<String, String> user = session.getUserDetails();
        final String user_id = user.get("id");
        final String token = user.get("token");
        final String tracking_id = session.getTrackingID();

        // Volley sends getParams as a form-encoded body. A non-OK status or a failure is only
        // logged.
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "tracking/location",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        Map<String, String> datos = new HashMap<String, String>();
                        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            datos.put(key, json.getString(key));
                        }
                        if (!datos.get("status").equals("OK")) {
                            Log.e("SyncService", String.valueOf(datos.get("error")));
                        }
                    } catch (JSONException e) {
                        Log.e("SyncService", getString(R.string.error_conexion), e);
                    }
                },
                error -> Log.e("SyncService", getString(R.string.error_conexion))) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", user_id);
                params.put("token", token);
                params.put("tracking_id", tracking_id);
                params.put("lat", String.valueOf(lat));
                params.put("lng", String.valueOf(lng));
                return params;
            }
        };
        // No retries, so a failed post is dropped and the next fix sends a fresh position instead.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(postRequest);
    }

    /**
     * Holds the service weakly, so the engine's reference does not keep a destroyed service alive.
     */
    private static class SyncLocationCallback implements LocationEngineCallback<LocationEngineResult> {
        private final WeakReference<SyncService> serviceWeakReference;

        SyncLocationCallback(SyncService service) {
            this.serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void onSuccess(LocationEngineResult result) {
            // Null once the service has been collected; the fix is then ignored.
            SyncService service = serviceWeakReference.get();
            // Can be null, for example when getLastLocation has no cached fix.
            Location location = result.getLastLocation();
            if (service != null && location != null) {
                service.onLocation(location);
            }
        }

        @Override
        public void onFailure(@NonNull Exception exception) {
            // Failures are only logged; the engine keeps its request active.
            Log.e("SyncService", "location failure", exception);
        }
    }
}
