/*
 * Robolectric tests of phone tracking: sending and accepting tracking requests, the tracker's map,
 * sharing one's own position, and the boot receiver that restarts the sync. Location permissions
 * are granted before each test. Services the app asks to start are run by hand through run,
 * because Robolectric only records start requests. Several tests act as two accounts in turn,
 * signing in as one and then as the other, and follow one tracking relation from request to moving
 * marker through the shared backend store.
 */
package app.securityapp.securityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import backend.Backend;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
        // The map screens enable location only with these permissions; the permission test denies
        // them again.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the service the app has asked to start, as the device does; fails when it asked for none. */
    private static <T extends Service> T run(Class<T> service) {
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
            }
        }
        throw new AssertionError(service.getSimpleName() + " was not started");
    }

    /** Signs in and opens the people the user tracks from the home's menu. */
    private static TrackingPhonesActivity trackingPhones(String username, String password) {
        MainActivity main = Host.signIn(username, password);
        Shadows.shadowOf(main).clickMenuItem(R.id.action_tracking_phones);
        return Host.next(TrackingPhonesActivity.class);
    }

    /** Opens "who tracks me" from the tracking screen's menu, once it has its tracking id. */
    private static TrackingMeActivity trackingMe(TrackingPhonesActivity screen) {
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_tracking_me);
        TrackingMeActivity me = Host.next(TrackingMeActivity.class);
        // The switch becomes enabled only once the screen has loaded the tracking id, so it is
        // used as the readiness signal.
        Waits.until("the tracking id", () -> me.findViewById(R.id.tracking_switch).isEnabled());
        return me;
    }

    /**
     * Fills the dialog's android.R.id.edit field and presses its positive button.
     */
    private static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void aPersonAddedByCedulaIsTrackedOnceTheyAcceptTheRequest() {
        TrackingPhonesActivity ana = trackingPhones("ana", "ana123");
        Shadows.shadowOf(ana).clickMenuItem(R.id.action_add);
        // The cédula is typed with surrounding spaces and the request still reaches u2, so the
        // padding does not stop the match.
        type(ShadowDialog.getLatestDialog(), " 1713175071 ");
        Waits.until("the request", () -> "Solicitud de rastreo enviada!".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject request = backend.store().where("tracking_requests", "tracked_id", "u2").get(0);
        assertEquals("u1", request.get("user_id").getAsString());
        assertEquals("pending", request.get("status").getAsString());

        // Luis gets the request as a push on his phone and accepts it
        Host.signIn("luis", "luis123");
        Map<String, String> push = new HashMap<>();
        push.put("title", "Solicitud de rastreo");
        push.put("message", "ANA PEREZ quiere conocer su ubicación");
        push.put("action", "app.securityapp.securityapp.TrackingPhonesActivity");
        push.put("tracking_request_id", request.get("_id").getAsString());
        push.put("type", "request");
        TrackingPhonesActivity luis = Host.push(TrackingPhonesActivity.class, push);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("ANA PEREZ quiere conocer su ubicación", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        Waits.until("the answer", () -> "Solicitud aceptada".equals(ShadowToast.getTextOfLatestToast()));
        // The request object is not read again, yet it shows "accept": the store's JsonObject
        // changed in place.
        assertEquals("accept", request.get("status").getAsString());

        // and sees who tracks him
        ListView trackers = trackingMe(luis).findViewById(R.id.list_tracking_me);
        // The accepted request lists the requester as the only tracker.
        assertEquals(1, trackers.getAdapter().getCount());
        assertEquals("ANA PEREZ", ((TextView) trackers.getAdapter().getView(0, null, trackers).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aPositionSentByTheTrackedPhoneReachesTheTrackersMapOnceHerPasswordEnablesTracking() {
        // Ana's phone: the people she tracks are shown once her password enables tracking
        TrackingPhonesActivity ana = trackingPhones("ana", "ana123");
        // The tracking screen must have asked for NotificationService; run fails otherwise.
        run(NotificationService.class);
        MapboxMap map = ModuleScreens.map(ana.findViewById(R.id.mapView));
        Waits.until("the map to show where Ana is", () -> map.getLocationComponent().isLocationComponentEnabled());
        ana.findViewById(R.id.refresh).performClick();
        // Refresh asks for the password before showing anyone. A wrong one brings a toast, keeps
        // the dialog open and adds no marker.
        Dialog enable = ShadowDialog.getLatestDialog();
        type(enable, "ana999");
        Waits.until("the refusal", () -> "Contraseña incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(enable.isShowing());
        assertTrue(map.getMarkers().isEmpty());
        type(enable, "ana123");
        // The right password shows one marker, titled with the tracked user's id u3, at latitude
        // -0.2 from the stored position.
        Waits.until("María's marker", () -> map.getMarkers().size() == 1);
        Marker maria = map.getMarkers().get(0);
        assertEquals("u3", maria.getTitle());
        assertEquals(-0.2, maria.getPosition().getLatitude(), 1e-9);
        // the map asks for her current position over the socket and shows the answer
        Waits.until("the live answer", () -> "Actualizado".equals(ShadowToast.getTextOfLatestToast()));
        // a search for someone she does not track, closed, leaves the people list whole
        ana.findViewById(R.id.listening).performClick();
        // This search dialog is closed without searching, and idling runs the dismissal before the
        // list is opened again.
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.name)).setText("luis");
        search.dismiss();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // a row of the people list opens her on the navigator
        ana.findViewById(R.id.listening).performClick();
        // Row 0 of the people list opens the navigator, which shows the tracked person's full
        // name.
        ListView people = ShadowDialog.getLatestDialog().findViewById(R.id.list_family);
        people.getAdapter().getView(0, null, people).performClick();
        TrackingNavigatorActivity navigator = Host.next(TrackingNavigatorActivity.class);
        assertEquals("MARIA LOPEZ", ((TextView) navigator.findViewById(R.id.tracker_name)).getText().toString());

        // María's phone shares her position: its sync sends where she is
        TrackingMeActivity me = trackingMe(trackingPhones("maria", "maria123"));
        // Turning the switch on starts SyncService, which run builds so that it can receive
        // location updates.
        me.findViewById(R.id.tracking_switch).performClick();
        run(SyncService.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.2222);
        here.setLongitude(-78.5111);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(here);
        JsonObject tracking = backend.store().find("trackings", "tk1");
        // The stored location array has the latitude at index 1, so the wait looks there for
        // -0.2222.
        Waits.until("the position to be sent", () -> tracking.getAsJsonArray("location").get(1).getAsDouble() == -0.2222);

        // Ana's map asks again and her marker moves there
        ana.findViewById(R.id.refresh).performClick();
        // The same Marker object is moved to the new position rather than replaced, which is why
        // the existing reference shows -0.2222.
        Waits.until("the marker to move", () -> maria.getPosition().getLatitude() == -0.2222);
        assertEquals(-78.5111, maria.getPosition().getLongitude(), 1e-9);
    }

    @Test
    public void theTrackersMapShowsWhereTheUserIsOnceSheAllowsTheLocationItAsksFor() {
        // With the permissions denied, the screen has to ask for them. The test grants them and
        // then delivers the result itself, since Robolectric records the request but gives no
        // answer.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TrackingPhonesActivity ana = trackingPhones("ana", "ana123");
        MapboxMap map = ModuleScreens.map(ana.findViewById(R.id.mapView));
        Waits.until("the question", () -> Shadows.shadowOf(ana).getLastRequestedPermission() != null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(ana).getLastRequestedPermission();
        ana.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Waits.until("the map to show where Ana is", () -> map.getLocationComponent().isLocationComponentEnabled());
    }

    @Test
    public void theRestartReceiverStartsTheSyncOnlyWhileTrackingIsEnabled() {
        TrackingMeActivity me = trackingMe(trackingPhones("maria", "maria123"));
        SwitchCompat share = me.findViewById(R.id.tracking_switch);
        share.performClick();
        run(SyncService.class);
        // Once the sync has run, the session holds the tracking id tk1 and tracking is enabled.
        assertEquals("tk1", new app.securityapp.securityapp.util.SessionManager(me).getTrackingID());
        // the phone restarts while tracking is on: the receiver starts the sync again
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // run fails unless the boot receiver asked for SyncService again.
        run(SyncService.class);

        share.performClick();
        // Turning the switch off clears the enabled flag that the receiver checks.
        assertFalse(new app.securityapp.securityapp.util.SessionManager(me).isTrackingEnabled());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        // Every recorded start request is drained, and none may be for SyncService.
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().equals(SyncService.class.getName()));
        }
    }
}
