/*
 * Robolectric tests that follow the app's alerts from arrival to the screen they open. Alerts
 * arrive two ways: as push messages handed to MyFirebaseMessagingService on a worker thread, or as
 * socket events that a backend emits to NotificationService. Before each test a fresh backend is
 * started, and after it the application's socket is closed and that backend stopped. The push
 * helper builds a message from key/value pairs, clears earlier notifications and returns the one
 * now shown. The tap helper fires a notification's content intent, and started reads the activity
 * that resulted. Assertions cover each notification's title, text, badge number and channel sound,
 * the extras passed on, and what the opened screens display.
 */
package app.securityapp.securityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.desaparecidos.VerDesaparecidoActivity;
import app.securityapp.securityapp.massive.EmergenciaActivity;
import app.securityapp.securityapp.massive.MassiveNotificationsActivity;
import app.securityapp.securityapp.video.VideoActivity;
import backend.Backend;
import backend.NotificationPaths;

import com.google.firebase.messaging.RemoteMessage;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncher;
import com.mapbox.services.android.navigation.ui.v5.NavigationLauncherOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * Replaced before every test by startBackend; tests emit socket events through it and hand it
     * to NotificationPaths.send.
     */
    private Backend backend;
    /**
     * The application's notification manager, shadowed by Robolectric, so tests can read every
     * notification posted and every channel created.
     */
    private final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void startBackend() throws Exception {
        // Runs before each test, so no test sees another test's backend.
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        ((CSEDnet) RuntimeEnvironment.getApplication()).getSocket().disconnect();
        backend.stop();
    }

    /** The device's push service hands a message to the app's service, on a worker thread. */
    private Notification push(String... data) throws Exception {
        // The bundle becomes the whole message, with a sender under "from" and every pair passed
        // to push added beside it.
        Bundle message = new Bundle();
        message.putString("from", "1029384756");
        // Arguments are read in pairs, key then value: push("title", "Aviso", "body", "X") stores
        // two entries, and an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) message.putString(data[i], data[i + 1]);
        // A new service is built and created for each push, so no state carries over between
        // pushes through the service object.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Clearing earlier notifications first makes index 0 at the end this push's notification;
        // if the push shows nothing, get(0) throws and the test fails.
        notifications.cancelAll();
        // onMessageReceived runs off the main thread, and join waits until it has returned before
        // the notifications are read.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(message)));
        worker.start();
        worker.join();
        return Shadows.shadowOf(notifications).getAllNotifications().get(0);
    }

    /** The user taps the notification. */
    private static void tap(Notification notification) throws Exception {
        // Sending the content PendingIntent makes Robolectric record the activity it starts, which
        // started() then reads.
        notification.contentIntent.send();
    }

    private static Intent started() {
        // Each call consumes one recorded start, so successive calls return successive activities,
        // or null when none is left.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Uri sound(int raw) {
        return Uri.parse("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + raw);
    }

    private static MapboxMap map(android.app.Activity screen) {
        // A one-element array lets the callback lambda store the map, which getMapAsync delivers
        // later; Waits.until polls until it has arrived.
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(ready -> map[0] = ready);
        Waits.until("the map", () -> map[0] != null);
        return map[0];
    }

    @Test
    public void aPushShowsItsSoundBadgeAndPictureAndItsActionOpensItsScreenWithTheExtras() throws Exception {
        // "contador" of "3" is expected to become the badge number 3, "sound" to name both the
        // channel id and its raw resource, and "photo" to give the big picture.
        Notification alarm = push("title", "Alarma en Mi casa", "body", "Robo en la zona 2", "sound", "robo_en_progreso",
                "contador", "3", "photo", "emergencia.png");
        assertEquals("Alarma en Mi casa", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Robo en la zona 2", alarm.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, alarm.number);
        NotificationChannel channel = notifications.getNotificationChannel(alarm.getChannelId());
        assertEquals("robo_en_progreso", channel.getId());
        assertEquals(sound(R.raw.robo_en_progreso), channel.getSound());
        assertNotNull(alarm.extras.get(Notification.EXTRA_PICTURE));

        // Each row pairs an action name with the screen class it must open. Several names differ
        // from their targets: the subscription detail name opens SuscriptionsActivity, and the
        // emergency name opens the class in the massive package.
        Object[][] actions = {
                {"app.securityapp.securityapp.SuscripcionDetailActivity", SuscriptionsActivity.class},
                {"app.securityapp.securityapp.EmergenciaActivity", EmergenciaActivity.class},
                {"app.securityapp.securityapp.LiveActivity", LiveActivity.class},
                {"app.securityapp.securityapp.LocateActivity", LocateActivity.class},
                {"app.securityapp.securityapp.NetworkLocationActivity", NetworkLocationActivity.class},
                {"app.securityapp.securityapp.Ecu911AsistanceActivity", Ecu911AsistanceActivity.class},
                {"app.securityapp.securityapp.chat.ChatActivity", ChatActivity.class},
                {"app.securityapp.securityapp.ResourceLocationActivity", ResourceLocationActivity.class},
                {"app.securityapp.securityapp.desaparecidos.VerDesaparecidoActivity", VerDesaparecidoActivity.class},
                {"app.securityapp.securityapp.TrackingPhonesActivity", TrackingPhonesActivity.class},
                // any other action names an app: its launcher, or the home when no such app is installed
                {"app.securityapp.securityapp", LoginActivity.class},
                {"com.ejemplo.no.instalada", MainActivity.class},
        };
        for (Object[] action : actions) {
            // Every push carries the same extras, and each must reach the opened screen; the
            // "fragment" value is expected there under "item_id".
            tap(push("title", "Aviso", "body", "Toque para ver", "action", (String) action[0],
                    "suscription_id", "s-cs", "fragment", "z2", "user_id", "u2", "lat", "-0.1807"));
            Intent screen = started();
            // The action name is the assertion message, so a failure reports which row broke.
            assertEquals((String) action[0], ((Class<?>) action[1]).getName(), screen.getComponent().getClassName());
            assertEquals("s-cs", screen.getStringExtra("suscription_id"));
            assertEquals("z2", screen.getStringExtra("item_id"));
            assertEquals("u2", screen.getStringExtra("user_id"));
            assertEquals("-0.1807", screen.getStringExtra("lat"));
        }
        // A push with no action at all opens MainActivity.
        tap(push("title", "Aviso", "body", "Sin acción"));
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // over a hundred pushes to one screen: each notification still opens its own push
        for (int i = 0; i < 102; i++) {
            // Each tap must deliver its own "nodo_id": the 101st push, i = 100, must open with
            // "n100" and not with an earlier push's value.
            tap(push("title", "Nodo", "body", "Caído", "action", "app.securityapp.securityapp.NetworkLocationActivity", "nodo_id", "n" + i));
            assertEquals("n" + i, started().getStringExtra("nodo_id"));
        }
    }

    @Test
    public void afterARestartTheBroadcastOverTheSocketOpensFromItsNotificationAndTheHistoryListsIt() throws Exception {
        // The returned main screen is kept for opening the history menu at the end.
        MainActivity main = Host.signIn("ana", "ana123");
        // the phone restarts: the boot starts the service that keeps the socket
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Waits.until("the boot", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // The service instance is kept so its lastArrive field can be moved back before the alarm.
        NotificationService service = Host.service(NotificationService.class);
        Waits.until("the socket", () -> ((CSEDnet) RuntimeEnvironment.getApplication()).getSocket().connected());

        // Sends an "Emergency" broadcast whose message contains <b> markup, which the screen is
        // expected to show as plain text, and whose signer is expected with a "- " prefix.
        NotificationPaths.send(backend, "Emergency", "Simulacro", "Simulacro de <b>evacuación</b> a las 10:00", "Comité barrial");
        Waits.until("the notification", () -> Shadows.shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Simulacro", notification.extras.getString(Notification.EXTRA_TITLE));
        // An emergency broadcast rings through a channel whose sound is the alarma_barrio raw
        // resource.
        assertEquals(sound(R.raw.alarma_barrio), notifications.getNotificationChannel(notification.getChannelId()).getSound());
        tap(notification);
        EmergenciaActivity broadcast = Host.next(EmergenciaActivity.class);
        assertEquals("Simulacro", broadcast.getTitle().toString());
        assertEquals("Simulacro de evacuación a las 10:00", ((TextView) broadcast.findViewById(R.id.mensaje)).getText().toString());
        assertEquals("- Comité barrial", ((TextView) broadcast.findViewById(R.id.cargo)).getText().toString());

        // what the backend sends the user's devices: a reminder opens the subscriptions
        backend.sockets().emitTo("u1", "recordatorio", java.util.Map.of("title", "Recordatorio", "message", "Active su alarma"));
        // The newest notification is read at index 0, so the wait passes once the reminder has
        // replaced or preceded the broadcast in that list.
        Waits.until("the reminder", () -> "Recordatorio".equals(Shadows.shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE)));
        tap(Shadows.shadowOf(notifications).getAllNotifications().get(0));
        // A tapped reminder opens the subscriptions screen with no further checks on its extras.
        assertEquals(SuscriptionsActivity.class.getName(), started().getComponent().getClassName());

        // an alarm, once ten seconds have passed since the service started: its sound, its zone's
        // user, and the subscription it opens
        ReflectionHelpers.setField(service, "lastArrive", new Date(System.currentTimeMillis() - 11000));
        // The alarm carries a "user" of "5", a click_action naming the subscription detail and the
        // subscription and zone ids the opened screen must receive.
        backend.sockets().emitTo("u1", "alarma", java.util.Map.of("title", "Alarma en Mi casa", "message", "Robo en progreso",
                "sound", "robo", "user", "5", "click_action", "app.securityapp.securityapp.SuscripcionDetailActivity",
                "suscription_id", "s-cs", "fragment", "z2"));
        Waits.until("the alarm", () -> "Alarma en Mi casa".equals(Shadows.shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE)));
        Notification alarm = Shadows.shadowOf(notifications).getAllNotifications().get(0);
        // The user value is appended to the message in parentheses: "Robo en progreso" with user
        // "5" becomes "Robo en progreso (5)".
        assertEquals("Robo en progreso (5)", alarm.extras.getString(Notification.EXTRA_TEXT));
        // The short sound name "robo" resolves to the robo_en_progreso raw resource for this
        // channel.
        assertEquals(sound(R.raw.robo_en_progreso), notifications.getNotificationChannel(alarm.getChannelId()).getSound());
        tap(alarm);
        Intent suscriptions = started();
        assertEquals(SuscriptionsActivity.class.getName(), suscriptions.getComponent().getClassName());
        assertEquals("s-cs", suscriptions.getStringExtra("suscription_id"));
        assertEquals("z2", suscriptions.getStringExtra("item_id"));

        // Opening the history through the main screen's menu item.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_massive);
        ListView history = Host.next(MassiveNotificationsActivity.class).findViewById(R.id.list_massive_notifications);
        // Three entries are expected; row 0 is the broadcast sent above, since its signer matches.
        Waits.until("the broadcasts", () -> history.getAdapter() != null && history.getAdapter().getCount() == 3);
        assertEquals("Comité barrial", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.cargo)).getText().toString());
        // the seeded earthquake alert has a sound, which the device reads from audio_url
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main.getString(R.string.audio_url) + "alerta.wav"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Row 2 is the earthquake alert; clicking it opens the emergency screen with its picture
        // view shown.
        history.getAdapter().getView(2, null, history).performClick();
        EmergenciaActivity earthquake = Host.next(EmergenciaActivity.class);
        assertEquals("Alerta de sismo", earthquake.getTitle().toString());
        assertEquals(View.VISIBLE, earthquake.findViewById(R.id.imageView).getVisibility());
    }

    @Test
    public void afterALogoutTheServiceStopsAndTheNextUsersRemindersReachTheDeviceOnce() {
        // The first user signs in and the service that keeps the socket is started.
        MainActivity ana = Host.signIn("ana", "ana123");
        NotificationService service = Host.service(NotificationService.class);
        io.socket.client.Socket socket = ((CSEDnet) RuntimeEnvironment.getApplication()).getSocket();
        Waits.until("the socket", socket::connected);
        // Logging out through the menu stops NotificationService, which the next assertion reads
        // from the recorded stopped services.
        Shadows.shadowOf(ana).clickMenuItem(R.id.action_logout);
        // the device destroys the service that the logout stopped: Ana's device leaves the socket
        assertEquals(NotificationService.class.getName(), Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop without destroying the instance, so the test calls
        // onDestroy itself, and that closes the socket.
        service.onDestroy();
        Waits.until("the socket to close", () -> !socket.connected());
        // After the logout the login screen is expected to be the next activity.
        Host.next(LoginActivity.class);

        // A second user signs in on the same device and the service is started again.
        Host.signIn("luis", "luis123");
        Host.service(NotificationService.class);
        // his device registers as it connects again: from then on his reminders reach it
        Waits.until("Luis's reminder", () -> {
            backend.sockets().emitTo("u2", "recordatorio", java.util.Map.of("title", "Para Luis", "message", "Active su alarma"));
            List<Notification> shown = Shadows.shadowOf(notifications).getAllNotifications();
            return !shown.isEmpty() && "Para Luis".equals(shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        });
        // The socket object read before the logout must hold exactly one "recordatorio" listener
        // after signing in again, so one reminder is handled once and not once per sign-in.
        assertEquals(1, socket.listeners("recordatorio").size());
    }

    @Test
    public void theAssistancePushShowsTheIncidentTheRouteToItAndItsMedia() throws Exception {
        // Location permissions are granted before the push, so the screen can read the position
        // without asking for it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.1807);
        here.setLongitude(-78.4678);
        here.setTime(System.currentTimeMillis());
        // The simulated GPS fix, stamped with the current time, becomes the route's start checked
        // at the end of this test.
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        // A creation time 300000 ms earlier, five times 60000 ms, is expected to read as "hace 5
        // minutos" in the info window.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 300000));
        tap(push("title", "ECU 911", "body", "Solicitud de asistencia", "sound", "ayuda",
                "action", "app.securityapp.securityapp.Ecu911AsistanceActivity", "type", "medica", "name", "MARIA LOPEZ",
                "description", "Caída en domicilio", "phone", "593996687856", "created", created, "nota", "Tercer piso",
                "image", "emergencia.png", "video", "asistencia.mp4", "avatar", "emergencia.png", "filename", "alerta.wav",
                "lat", "-0.1900", "lng", "-78.4800"));
        Ecu911AsistanceActivity assistance = Host.next(Ecu911AsistanceActivity.class);
        assertEquals("MARIA LOPEZ", assistance.getTitle().toString());
        // no route yet: navigation waits
        Shadows.shadowOf(assistance).clickMenuItem(R.id.action_navegar);
        assertEquals(assistance.getString(R.string.wait_and_try_again), ShadowToast.getTextOfLatestToast());

        MapboxMap map = map(assistance);
        Waits.until("the incident", () -> map.getMarkers().size() == 1);
        Marker incident = map.getMarkers().get(0);
        assertEquals("Caída en domicilio", incident.getTitle());
        // The pushed latitude string "-0.1900" is parsed to -0.19.
        assertEquals(-0.19, incident.getPosition().getLatitude(), 1e-9);
        // The snippet starts with "NOTA: " followed by the pushed note and a newline.
        assertTrue(incident.getSnippet().startsWith("NOTA: Tercer piso\n"));
        View window = map.getInfoWindowView();
        assertEquals("MARIA LOPEZ", ((TextView) window.findViewById(R.id.name)).getText().toString());
        assertEquals("hace 5 minutos", ((TextView) window.findViewById(R.id.created)).getText().toString());
        assertEquals("Tercer piso", ((TextView) window.findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, window.findViewById(R.id.imageWrapper).getVisibility());
        ImageView avatar = window.findViewById(R.id.avatar);
        // A created-from resource id of -1 means the bitmap was not made from a drawable resource,
        // so the pushed avatar has replaced any resource image.
        Waits.until("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && Shadows.shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromResId() == -1);
        // the sound plays from audio_url once the play button is tapped
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(assistance.getString(R.string.audio_url) + "alerta.wav"),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        ImageView play = window.findViewById(R.id.audio_play1);
        play.performClick();
        // Playback is confirmed by the play button's drawable switching to the pause icon.
        Waits.until("the sound", () -> Shadows.shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.ic_pause_black_36dp);
        Waits.until("the video controls", () -> window.findViewById(R.id.video_fullscreen).getVisibility() == View.VISIBLE);
        window.findViewById(R.id.video_fullscreen).performClick();
        Intent video = started();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("MARIA LOPEZ", video.getStringExtra("title"));
        // The video screen gets the incident name as its title and videos_url joined with the
        // pushed file name as its url.
        assertEquals(assistance.getString(R.string.videos_url) + "asistencia.mp4", video.getStringExtra("url"));

        // the route, from here to the incident, goes to the navigation
        Shadows.shadowOf(assistance).clickMenuItem(R.id.action_navegar);
        NavigationLauncherOptions navigation = NavigationLauncher.getLastOptions();
        List<com.mapbox.geojson.Point> ends = navigation.directionsRoute().routeOptions().coordinates();
        // The first coordinate is the simulated position (-78.4678) and the second is the incident
        // (-78.48).
        assertEquals(-78.4678, ends.get(0).longitude(), 1e-9);
        assertEquals(-78.48, ends.get(1).longitude(), 1e-9);

        // Home, with no home screen open, opens it
        Shadows.shadowOf(assistance).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        // Going up also finishes the assistance screen after starting MainActivity.
        assertTrue(assistance.isFinishing());
    }

    @Test
    public void withoutAPositionTheAssistanceClosesAndTheResourceMapShowsOnlyItsTexts() throws Exception {
        tap(push("title", "ECU 911", "body", "Solicitud", "action", "app.securityapp.securityapp.Ecu911AsistanceActivity",
                "name", "MARIA LOPEZ", "description", "Caída en domicilio"));
        // Without "lat" and "lng" the assistance screen finishes at once.
        assertTrue(Host.next(Ecu911AsistanceActivity.class).isFinishing());

        tap(push("title", "Ambulancia 12", "body", "En camino", "message", "Llega en 8 minutos",
                "action", "app.securityapp.securityapp.ResourceLocationActivity", "lat", "-0.1850", "lng", "-78.4700"));
        ResourceLocationActivity resource = Host.next(ResourceLocationActivity.class);
        // The title is a fixed string resource, while the push title appears in location_title.
        assertEquals(resource.getString(R.string.resource_location_title), resource.getTitle().toString());
        assertEquals("Ambulancia 12", ((TextView) resource.findViewById(R.id.location_title)).getText().toString());
        MapboxMap map = map(resource);
        Waits.until("the responder", () -> map.getMarkers().size() == 1);
        // The single marker sits at the pushed longitude, "-78.4700" parsed to -78.47.
        assertEquals(-78.47, map.getMarkers().get(0).getPosition().getLongitude(), 1e-9);

        tap(push("title", "Ambulancia 12", "body", "En camino", "action", "app.securityapp.securityapp.ResourceLocationActivity"));
        ResourceLocationActivity unknown = Host.next(ResourceLocationActivity.class);
        // With no coordinates, the unavailable notice is shown and the map gets no markers.
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.location_unavailable).getVisibility());
        assertEquals(0, map(unknown).getMarkers().size());
    }

    @Test
    public void theAssistanceAsksForTheLocationAndAnIncidentWithoutVideoShowsNoVideo() throws Exception {
        // No permission is granted here, unlike the earlier test, so the screen must ask for it.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.1807);
        here.setLongitude(-78.4678);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
        tap(push("title", "ECU 911", "body", "Solicitud de asistencia", "action", "app.securityapp.securityapp.Ecu911AsistanceActivity",
                "type", "medica", "name", "MARIA LOPEZ", "description", "Caída en domicilio", "phone", "593996687856",
                "created", "2024-03-01 10:00:00", "lat", "-0.1900", "lng", "-78.4800"));
        Ecu911AsistanceActivity assistance = Host.next(Ecu911AsistanceActivity.class);
        MapboxMap map = map(assistance);
        // the user grants the location in the system's dialog
        Waits.until("the request", () -> Shadows.shadowOf(assistance).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(assistance).getLastRequestedPermission();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission reads as granted.
        assistance.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Waits.until("the incident", () -> map.getMarkers().size() == 1);
        // The push has no "video" key, so the video part of the info window stays GONE.
        assertEquals(View.GONE, map.getInfoWindowView().findViewById(R.id.video_layout).getVisibility());
    }

    @Test
    public void aPushWithoutASoundInItsNotificationPlaysTheDefaultTone() throws Exception {
        // "gcm.n.e" set to "1" marks the message as carrying a notification part, whose title and
        // body come from the gcm.notification keys; no sound is given.
        Notification shown = push("gcm.n.e", "1", "gcm.notification.title", "Aviso", "gcm.notification.body", "Sin sonido");
        assertEquals("Aviso", shown.extras.getString(Notification.EXTRA_TITLE));
        // Without a sound key, the channel plays the alert_tone raw resource.
        assertEquals(sound(R.raw.alert_tone), notifications.getNotificationChannel(shown.getChannelId()).getSound());
    }

    @Test
    public void twoPushesInTheSameSecondAreBothShown() throws Exception {
        Bundle first = new Bundle();
        first.putString("title", "Alarma en Mi casa");
        Bundle second = new Bundle();
        second.putString("title", "Alarma en Mi local");
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Both messages are handled back to back on one thread, within the same second.
        Thread worker = new Thread(() -> {
            service.onMessageReceived(new RemoteMessage(first));
            service.onMessageReceived(new RemoteMessage(second));
        });
        worker.start();
        worker.join();
        // Two separate entries are required, so the second notification must not replace the
        // first.
        assertEquals(2, Shadows.shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void theFirstAlarmAfterTheServiceStartsIsShownAndItsRepeatIsNot() {
        Host.signIn("ana", "ana123");
        Host.service(NotificationService.class);
        // The reminder is emitted on every poll until one is shown, which proves the device has
        // registered before the alarms are sent.
        Waits.until("the device to register", () -> {
            backend.sockets().emitTo("u1", "recordatorio", java.util.Map.of("title", "Recordatorio", "message", "Active su alarma"));
            return !Shadows.shadowOf(notifications).getAllNotifications().isEmpty();
        });
        // The first alarm after the service starts is expected to be shown.
        backend.sockets().emitTo("u1", "alarma", java.util.Map.of("title", "Alarma en Mi casa", "message", "Robo", "sound", "robo"));
        Waits.until("the alarm", () -> "Alarma en Mi casa".equals(Shadows.shadowOf(notifications).getAllNotifications().get(0)
                .extras.getString(Notification.EXTRA_TITLE)));
        // the same alarm again within ten seconds is not shown: its sound's channel never appears
        backend.sockets().emitTo("u1", "alarma", java.util.Map.of("title", "Alarma en Mi casa", "message", "Fuego", "sound", "fuego"));
        // Sent after the repeated alarm, so once this reminder appears the repeat has already been
        // handled.
        backend.sockets().emitTo("u1", "recordatorio", java.util.Map.of("title", "Otro recordatorio", "message", "Active su alarma"));
        Waits.until("the reminder after it", () -> "Otro recordatorio".equals(Shadows.shadowOf(notifications).getAllNotifications()
                .get(0).extras.getString(Notification.EXTRA_TITLE)));
        // No "fuego" channel means the repeated alarm was never shown.
        assertNull(notifications.getNotificationChannel("fuego"));
    }
}
