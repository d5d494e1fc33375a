/*
 * Robolectric tests of the GPS module: the map of a subscription's devices, the per-device menu,
 * adding devices, the route history, the speed report and a push that opens one device. Before
 * each test a backend is started and the location and call permissions are granted; tests that
 * need a denied permission revoke it themselves. A socket.io client, opened lazily by report(),
 * plays the trackers' gateway, and both it and the backend are closed after each test. Helpers
 * wait for markers, list dialogs and the loading spinner before acting. Assertions check both the
 * map widgets and the backend store.
 */
package app.securityapp.securityapp.gps;

import static app.securityapp.securityapp.ModuleScreens.column;
import static app.securityapp.securityapp.ModuleScreens.row;
import static app.securityapp.securityapp.ModuleScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.LocateActivity;
import app.securityapp.securityapp.LogsActivity;
import app.securityapp.securityapp.MainActivity;
import app.securityapp.securityapp.ModuleScreens;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.ReporteVelocidadesActivity;
import app.securityapp.securityapp.TrackSnapshotActivity;
import app.securityapp.securityapp.TrackingActivity;
import app.securityapp.securityapp.Waits;
import backend.Backend;

import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private Backend backend;
    /**
     * Opened by the first report() call and reused by later calls in the same test; stays null in
     * tests that never report.
     */
    private Socket tracker;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
        // the user has let the app use the location and place calls
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
    }

    @After
    public void stopBackend() {
        // Closed before the backend stops, and only if a test opened it.
        if (tracker != null) tracker.close();
        backend.stop();
    }

    /** Signs in as Ana and opens the GPS module of her subscription of the service at that place of the home list. */
    private static GpsActivity gps(int service) {
        // service is a position in the home list, so gps(3) and gps(4) open different
        // subscriptions, each with the devices its tests expect.
        return ModuleScreens.open("ana", "ana123", service, "gps", GpsActivity.class);
    }

    private static MapboxMap map(AppCompatActivity activity) {
        return ModuleScreens.map(activity.findViewById(R.id.mapView));
    }

    private static Marker marker(MapboxMap map, String title) {
        // Markers appear only after the devices load, so the wait is for one with that exact
        // title; when titles repeat, the first match is returned.
        Waits.until("the marker " + title, () -> map.getMarkers().stream().anyMatch(m -> title.equals(m.getTitle())));
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    /** Picks the item with that text in the list dialog on screen. */
    private static void pick(String item) {
        // The dialog must be showing and hold a ListView, so a spinner still on top does not count
        // as the list.
        Waits.until("the list with " + item, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(android.R.id.list) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // Matches on each item's toString, the text shown: pick("5") selects the item that prints
        // as 5, not the row at position 5.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(item)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // The list has loaded by now, so a missing item fails at once, naming the text that was
        // sought.
        throw new AssertionError(item + " is not in the list");
    }

    /** Taps the marker and its info window, which opens the device's menu. */
    private static void openMenu(MapboxMap map, String device) {
        // Tapping the marker opens its info window; the click on its infowindow view is what shows
        // the menu, so the tap has to come first.
        map.performMarkerTap(marker(map, device));
        map.getInfoWindowView().findViewById(R.id.infowindow).performClick();
    }

    /** Waits until the screen's loading spinner closes, as the user does before the next tap. */
    private static void loaded() {
        // Holds only while the latest dialog is a ProgressDialog that has closed; if another
        // dialog has opened since, the wait never holds, so call this before opening one.
        Waits.until("the load to end", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Chooses a day in the date picker the screen has opened. */
    private static void pickDay(AppCompatActivity activity, int year, int month, int day) {
        Waits.until("the date picker", () -> activity.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        ((DatePickerDialog) dialog).updateDate(year, month - 1, day);
        ((DatePickerDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A tracker reports its position, as the trackers' gateway does on the socket.io side. */
    private void report(String code, double lat, double lng, double speed, String created) throws Exception {
        // The socket is made on the first call only, from the socket_url resource, and the wait
        // for its connection comes before the first emit.
        if (tracker == null) {
            tracker = IO.socket(RuntimeEnvironment.getApplication().getString(R.string.socket_url));
            tracker.connect();
            Waits.until("the tracker's connection", tracker::connected);
        }
        // The updateLocation payload: the tracker code, latitude, longitude, speed and a time
        // string.
        JSONObject position = new JSONObject();
        position.put("device_id", code);
        position.put("lat", lat);
        position.put("lng", lng);
        position.put("speed", speed);
        position.put("created", created);
        tracker.emit("updateLocation", position);
    }

    @Test
    public void theMapShowsTheSubscriptionsDevicesAndMovesOneItsTrackerReports() throws Exception {
        GpsActivity gps = gps(3);
        MapboxMap map = map(gps);
        // Service 3 holds two devices; AUTO is seeded at these coordinates with the vehicle icon.
        Marker auto = marker(map, "AUTO");
        assertEquals(-0.1865, auto.getPosition().getLatitude(), 1e-9);
        assertEquals(-78.4835, auto.getPosition().getLongitude(), 1e-9);
        assertEquals("ic_marker_vehiculo", auto.getIcon().getId());
        marker(map, "CAMIONETA");
        assertEquals(2, map.getMarkers().size());
        // "my location" before the phone has a fix leaves the map as it is
        gps.findViewById(R.id.mov2Current).performClick();

        // The app's socket has to be connected before the tracker emits, so that it is listening
        // when the position goes out.
        Waits.until("the socket", () -> ((CSEDnet) gps.getApplication()).getSocket().connected());
        // This code is AUTO's tracker, so AUTO's marker moves to the point, and its snippet ends
        // with the speed, e.g. 48.0 shows as ", a 48.0 km/h".
        report("358899051234567", -0.1900, -78.4900, 48.0, "2024-05-10 11:00:00");
        // Exact equality holds because -0.1900 and -0.19 parse to the same double.
        Waits.until("the marker to move", () -> auto.getPosition().getLatitude() == -0.19);
        assertEquals(-78.49, auto.getPosition().getLongitude(), 1e-9);
        assertTrue(auto.getSnippet(), auto.getSnippet().endsWith(", a 48.0 km/h"));
        // The backend writes the new location onto device record g1 and adds one position row with
        // the reported time.
        JsonObject stored = backend.store().find("devices", "g1");
        assertEquals(-0.19, stored.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
        assertEquals(1, backend.store().where("device_positions", "created", "2024-05-10 11:00:00").size());

        // the list of devices shows the one tapped on the map
        Shadows.shadowOf(gps).clickMenuItem(R.id.action_list_devices);
        ListDevicesActivity list = Host.next(ListDevicesActivity.class);
        ListView devices = rows(list.findViewById(R.id.list_gps_devices), 2);
        assertEquals(List.of("AUTO", "CAMIONETA"), column(devices, R.id.device_name));
        // Tapping row 1, CAMIONETA, closes the list and centres the map on that device at zoom 16.
        row(devices, 1).performClick();
        assertTrue(list.isFinishing());
        // -0.21 is a different latitude from AUTO's, so the camera target shows which device was
        // chosen.
        assertEquals(-0.21, map.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(16.0, map.getCameraPosition().zoom, 1e-9);
    }

    @Test
    public void aCommandFromTheDevicesMenuIsStoredAndShownInItsLogAndTheDeviceIsCalled() {
        GpsActivity gps = gps(3);
        MapboxMap map = map(gps);
        openMenu(map, "AUTO");
        // Menu items are picked by their text, so their order in the menu does not matter.
        pick("Detener vehículo");
        // sent once confirmed
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Success is shown by a toast, so the wait reads the latest toast's text.
        Waits.until("the command to be sent", () -> "Enviado!".equals(ShadowToast.getTextOfLatestToast()));
        // The log row keeps the command's action and, as its description, the menu text.
        JsonObject log = backend.store().where("device_logs", "action", "stop123456").get(0);
        assertEquals("g1", log.get("device_id").getAsString());
        assertEquals("Detener vehículo", log.get("description").getAsString());

        openMenu(map, "AUTO");
        // Llamar starts ACTION_CALL at once with the device's number; CALL_PHONE was granted
        // before the test.
        pick("Llamar");
        Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:593991110001", call.getDataString());

        openMenu(map, "AUTO");
        pick("Ver registros");
        // The log screen lists the new entry first, then two seeded ones.
        ListView logs = rows(Host.next(LogsActivity.class).findViewById(R.id.list_logs), 3);
        assertEquals(List.of("Detener vehículo", "Vehículo detenido", "Encendido del motor"), column(logs, R.id.log_description));
    }

    @Test
    public void aFenceDrawnOnceTheLocationIsAllowedWhenTheMapAsksIsSent() {
        // Location is denied before the map opens, so the map has to ask for it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        GpsActivity gps = gps(3);
        MapboxMap map = map(gps);
        marker(map, "AUTO");
        // the user allows the location when the map asks for it
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The answer is given by hand: the shadow records the request, and the test returns two
        // grants under its request code.
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(gps).getLastRequestedPermission();
        gps.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        openMenu(map, "AUTO");
        pick("Crear geocerca");
        // Two map taps set the fence's corners; the stored action lists them as lat,lng pairs
        // joined by ';', e.g. -0.18,-78.49;-0.19,-78.48.
        map.performMapTap(new LatLng(-0.18, -78.49));
        map.performMapTap(new LatLng(-0.19, -78.48));
        // The positive button of the confirm dialog sends the fence.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Waits.until("the fence to be sent", () -> "Enviado!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.store().where("device_logs", "action", "stockade123456 -0.18,-78.49;-0.19,-78.48").size());
    }

    @Test
    public void aPushOpensOneDeviceThatFollowsItsTrackerAndGoesHome() throws Exception {
        Host.signIn("ana", "ana123");
        // The action key names the activity class to open and device_id the tracker code;
        // Host.push returns the LocateActivity it opened.
        Map<String, String> push = new HashMap<>();
        push.put("title", "Exceso de velocidad");
        push.put("body", "AUTO a 102 km/h");
        push.put("action", "app.securityapp.securityapp.LocateActivity");
        push.put("device_id", "358899051234567");
        LocateActivity locate = Host.push(LocateActivity.class, push);
        MapboxMap map = map(locate);
        Marker auto = marker(map, "AUTO");
        // The screen's title is the device's name.
        assertEquals("AUTO", locate.getTitle().toString());
        assertEquals(-0.1865, auto.getPosition().getLatitude(), 1e-9);
        // Refresh reloads behind a spinner, and loaded() waits for that spinner to close before
        // the tracker reports.
        Shadows.shadowOf(locate).clickMenuItem(R.id.action_refresh);
        loaded();

        Waits.until("the socket", () -> ((CSEDnet) locate.getApplication()).getSocket().connected());
        report("358899051234567", -0.1950, -78.5000, 60.0, "2024-05-10 11:05:00");
        // This screen holds a single marker, and it follows its tracker.
        Waits.until("the one marker to move", () -> map.getMarkers().size() == 1
                && map.getMarkers().get(0).getPosition().getLatitude() == -0.195);

        // Up finishes the screen and starts the home activity, which the next line expects.
        Shadows.shadowOf(locate).clickMenuItem(android.R.id.home);
        assertTrue(locate.isFinishing());
        Host.next(MainActivity.class);
    }

    @Test
    public void aDeviceAddedFromTheMapIsStoredAndShown() {
        GpsActivity gps = gps(4);
        MapboxMap map = map(gps);
        // Service 4's device carries the person icon.
        assertEquals("ic_marker_persona", marker(map, "MATEO").getIcon().getId());
        gps.findViewById(R.id.addDevice).performClick();
        AddDeviceActivity add = Host.next(AddDeviceActivity.class);
        ((EditText) add.findViewById(R.id.code_txt)).setText("358899050000001");
        ((EditText) add.findViewById(R.id.name_txt)).setText("SOFIA");
        // Saving without a phone sets the required error.
        add.findViewById(R.id.saveBtn).performClick();
        // the phone is required: nothing is sent
        assertEquals("Este campo es obligatorio", ((EditText) add.findViewById(R.id.phone_txt)).getError().toString());
        assertTrue(add.findViewById(R.id.saveBtn).isEnabled());

        ((EditText) add.findViewById(R.id.phone_txt)).setText("593991110009");
        // The kid option, birth date and gender fields are used for person devices; the vehicle
        // test shows them hidden.
        add.findViewById(R.id.kid_rbtn).performClick();
        add.findViewById(R.id.bornBtn).performClick();
        // Month 7 becomes picker index 6 and is stored back as 07.
        pickDay(add, 2015, 7, 20);
        add.findViewById(R.id.generoBtn).performClick();
        pick("FEMENINO");
        add.findViewById(R.id.saveBtn).performClick();
        Waits.until("the device to be added", add::isFinishing);
        assertEquals("Dispositivo agregado!", ShadowToast.getTextOfLatestToast());
        JsonObject stored = backend.store().where("devices", "code", "358899050000001").get(0);
        // The new device joins the opened subscription with type P and the chosen flags.
        assertEquals("s-ss", stored.get("suscription_id").getAsString());
        assertEquals("P", stored.get("type").getAsString());
        assertTrue(stored.get("is_kid").getAsBoolean());
        assertEquals("2015-07-20", stored.get("born").getAsString());
        assertEquals("FEMENINO", stored.get("genero").getAsString());
        // the map reloads its devices
        marker(map, "SOFIA");
    }

    @Test
    public void aVehicleFormSendsNoBirthDateAndARepeatedCodeIsRefused() {
        gps(3).findViewById(R.id.addDevice).performClick();
        AddDeviceActivity add = Host.next(AddDeviceActivity.class);
        // A vehicle subscription hides the kid, birth and gender fields.
        assertEquals(View.GONE, add.findViewById(R.id.kidAdult).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.bornBtn).getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.generoBtn).getVisibility());
        ((EditText) add.findViewById(R.id.code_txt)).setText("358899057654321");
        ((EditText) add.findViewById(R.id.name_txt)).setText("MOTO");
        ((EditText) add.findViewById(R.id.phone_txt)).setText("593991110010");
        // This code is already registered, so the backend refuses it: the form stays open and the
        // store keeps its three devices.
        add.findViewById(R.id.saveBtn).performClick();
        Waits.until("the answer", () -> "El dispositivo ya está registrado".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(add.isFinishing());
        assertEquals(3, backend.store().all("devices").size());

        ((EditText) add.findViewById(R.id.code_txt)).setText("358899050000002");
        add.findViewById(R.id.saveBtn).performClick();
        Waits.until("the device to be added", add::isFinishing);
        JsonObject stored = backend.store().where("devices", "code", "358899050000002").get(0);
        assertEquals("V", stored.get("type").getAsString());
        // born is sent as an empty string and is_kid as false.
        assertEquals("", stored.get("born").getAsString());
        assertFalse(stored.get("is_kid").getAsBoolean());
    }

    @Test
    public void theHistoryShowsWhereTheUserIsAndLoadsTodayOnceTheLocationIsAllowed() {
        GpsActivity gps = gps(3);
        MapboxMap map = map(gps);
        // Location is denied after the GPS map has opened, so only the tracking screen asks for
        // it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openMenu(map, "AUTO");
        pick("Historial de recorrido");
        TrackingActivity tracking = Host.next(TrackingActivity.class);
        // The permission is granted only after the tracking screen has asked for it.
        Waits.until("the question", () -> Shadows.shadowOf(tracking).getLastRequestedPermission() != null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(tracking).getLastRequestedPermission();
        tracking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After the grant the location component is turned on, and the day's route then loads
        // behind the spinner that loaded() waits out.
        Waits.until("the map to show where Ana is", () -> map(tracking).getLocationComponent().isLocationComponentEnabled());
        loaded();
    }

    @Test
    public void aDaysRouteAndAMonthsSpeedReportLeadToTheSnapshotOfARecord() {
        GpsActivity gps = gps(3);
        MapboxMap map = map(gps);
        openMenu(map, "AUTO");
        pick("Historial de recorrido");
        TrackingActivity tracking = Host.next(TrackingActivity.class);
        MapboxMap route = map(tracking);
        // today's route loads first
        loaded();
        // Then a chosen day loads, whose route is one polyline of four points.
        tracking.findViewById(R.id.fecha).performClick();
        pickDay(tracking, 2024, 5, 10);
        Waits.until("the route", () -> route.getPolylines().size() == 1 && route.getPolylines().get(0).getPoints().size() == 4);
        // The first marker steps along the route: progress 2 is the third point, whose time, speed
        // and position the marker takes.
        Marker marker = route.getMarkers().get(0);
        assertEquals("08:00:00", marker.getTitle());
        assertEquals("ic_marker_vehiculo", marker.getIcon().getId());
        ((SeekBar) tracking.findViewById(R.id.seekBar)).setProgress(2);
        assertEquals("08:20:00", marker.getTitle());
        assertEquals("102.0 km/h", marker.getSnippet());
        assertEquals(-0.1843, marker.getPosition().getLatitude(), 1e-9);

        openMenu(map, "AUTO");
        pick("Reporte de velocidades");
        ReporteVelocidadesActivity report = Host.next(ReporteVelocidadesActivity.class);
        // this month's report loads first, then the one of the year chosen
        loaded();
        report.findViewById(R.id.yearPicker).performClick();
        // Choosing a year loads again, so the spinner has to close before the month picker is
        // used.
        pick("2024");
        loaded();
        report.findViewById(R.id.monthPicker).performClick();
        pick("5");
        // The rows are the month's records, earliest first, with the speed shown as text.
        ListView records = rows(report.findViewById(R.id.list_reporte_velocidad), 3);
        assertEquals(List.of("2024-05-10 08:10:00", "2024-05-10 08:20:00", "2024-05-11 07:45:00"), column(records, R.id.fecha));
        assertEquals(List.of("95.5", "102.0", "110.0"), column(records, R.id.speed));

        // Row 1 opens the snapshot of that record's day, with that record's point as the selected
        // marker.
        row(records, 1).performClick();
        TrackSnapshotActivity snapshot = Host.next(TrackSnapshotActivity.class);
        MapboxMap day = map(snapshot);
        Waits.until("the snapshot", () -> day.getSelectedMarkers().size() == 1);
        assertEquals("2024-05-10", snapshot.getTitle().toString());
        assertEquals(4, day.getPolylines().get(0).getPoints().size());
        assertEquals("08:20:00", day.getSelectedMarkers().get(0).getTitle());
    }
}
