/*
 * Tests the node map, the add and edit node forms, the downtime reports, and the push that shows a
 * node on a map, each against a backend started for that test. The helpers do four things: open a
 * screen from the network menu as the admin, read marker titles and bar values, find a report page
 * by fragment class, and choose an entry in a list dialog picker. Some tests hold background tasks
 * or the store's lock so answers arrive after a screen or dialog has closed. Those tests then
 * check only that nothing failed and that the reopened screen still loads.
 */
package app.securityapp.securityapp.network;

import static app.securityapp.securityapp.ModuleScreens.column;
import static app.securityapp.securityapp.ModuleScreens.dialog;
import static app.securityapp.securityapp.ModuleScreens.fragmentView;
import static app.securityapp.securityapp.ModuleScreens.map;
import static app.securityapp.securityapp.ModuleScreens.row;
import static app.securityapp.securityapp.ModuleScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.ModuleScreens;
import app.securityapp.securityapp.NetworkLocationActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.Waits;
import app.securityapp.securityapp.reporte.EquiposFragment;
import app.securityapp.securityapp.reporte.NodosFragment;
import app.securityapp.securityapp.reporte.ResumenFragment;
import backend.Backend;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NodosTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Pedro, admin of Ana's office network, opens a screen of the network module's menu. */
    private static <T extends android.app.Activity> T fromTheNetworkMenu(int item, Class<T> screen) {
        // Opens the network module as the admin, taps the given menu item, and returns the
        // activity it started.
        NetworkActivity network = ModuleScreens.open("pedro", "pedro123", 5, "network", NetworkActivity.class);
        Shadows.shadowOf(network).clickMenuItem(item);
        return Host.next(screen);
    }

    /**
     * Titles follow the order of getMarkers, so comparing lists also checks marker order.
     */
    private static List<String> titles(MapboxMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    /**
     * Returns the view of the first fragment of that class the report holds. Fails the test when
     * none is attached.
     */
    private static <T extends Fragment> View page(NetworkReportActivity report, Class<T> type) {
        for (Fragment fragment : report.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Picks the entry of a year, month, node or type picker. */
    private static void pick(View picker, String entry) {
        picker.performClick();
        // Each item of the opened dialog's list is compared by its toString.
        ListView items = dialog(MaterialDialog.class).findViewById(android.R.id.list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Every equal item is clicked. When none matches, nothing is clicked and a later wait
            // fails instead.
            if (items.getAdapter().getItem(i).toString().equals(entry)) items.performItemClick(null, i, i);
        }
    }

    private static List<Float> bars(HorizontalBarChart chart) {
        List<Float> bars = new ArrayList<>();
        // Reads only the first data set; each entry's y is one bar's value.
        IBarDataSet set = chart.getData().getDataSetByIndex(0);
        for (int i = 0; i < set.getEntryCount(); i++) bars.add(set.getEntryForIndex(i).getY());
        return bars;
    }

    @Test
    public void aNodeIsAddedAtTheDevicesLocation() {
        NodosActivity nodos = fromTheNetworkMenu(R.id.action_nodos, NodosActivity.class);
        MapboxMap map = map(nodos.findViewById(R.id.mapView));
        // Markers and chart load asynchronously, so both are waited for.
        Waits.until("the nodes on the map", () -> titles(map).equals(Arrays.asList("CENTRO", "NORTE")));
        HorizontalBarChart chart = nodos.findViewById(R.id.chart1);
        Waits.until("the nodes' chart", () -> chart.getData() != null && chart.getData().getEntryCount() == 2);

        Shadows.shadowOf(nodos).clickMenuItem(R.id.action_add_nodo);
        AddNodoActivity add = Host.next(AddNodoActivity.class);
        // Permission is granted before the location item is tapped, so the request for the
        // position can proceed.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(add).clickMenuItem(R.id.action_location);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.2301);
        here.setLongitude(-78.5202);
        // Feeds a GPS fix to the location manager; the form copies its latitude and longitude into
        // the lat and lng fields.
        Shadows.shadowOf(add.getSystemService(LocationManager.class)).simulateLocation(here);
        Waits.until("the position in the form", () -> ((TextView) add.findViewById(R.id.lat)).getText().toString().equals("-0.2301"));
        assertEquals("-78.5202", ((TextView) add.findViewById(R.id.lng)).getText().toString());

        ((EditText) add.findViewById(R.id.name)).setText("SUR");
        ((EditText) add.findViewById(R.id.contact)).setText("LUIS MORA");
        ((EditText) add.findViewById(R.id.phone)).setText("022667788");
        ((EditText) add.findViewById(R.id.mobile)).setText("0993175071");
        add.findViewById(R.id.save).performClick();
        // the address is still missing
        assertEquals(add.getString(R.string.error_field_required), String.valueOf(((EditText) add.findViewById(R.id.address)).getError()));
        ((EditText) add.findViewById(R.id.address)).setText("Av. Maldonado S10-20");
        // The first save was refused over the empty address; this one goes through.
        add.findViewById(R.id.save).performClick();

        // The save is asynchronous, so the store is polled until a node named SUR exists.
        Waits.until("the stored node", () -> !backend.store().where("nodos", "name", "SUR").isEmpty());
        JsonObject stored = backend.store().where("nodos", "name", "SUR").get(0);
        assertEquals(-0.2301, stored.getAsJsonObject("location").get("lat").getAsDouble(), 0);
        assertEquals(-78.5202, stored.getAsJsonObject("location").get("lng").getAsDouble(), 0);
        // The node is stored under the subscription of the network it was added from.
        assertEquals("s-net", stored.get("suscription_id").getAsString());
        // the map and the nodes' chart below it take it in
        Waits.until("the new node on the map", () -> titles(map).equals(Arrays.asList("CENTRO", "NORTE", "SUR")));
        Waits.until("the new node in the chart", () -> chart.getData().getEntryCount() == 3);
        // After a successful save the form finishes itself.
        assertTrue(add.isFinishing());
    }

    @Test
    public void aNodeIsEditedShownOnTheMapAndItsContactCalled() {
        // Granted before the node screen opens, so it can take the position without asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NodosActivity nodos = fromTheNetworkMenu(R.id.action_nodos, NodosActivity.class);
        MapboxMap map = map(nodos.findViewById(R.id.mapView));
        Waits.until("the nodes on the map", () -> map.getMarkers().size() == 2);

        Shadows.shadowOf(nodos).clickMenuItem(R.id.action_edit_nodo);
        // Item 1 of the edit picker is the second node, NORTE, whose fields prefill the form.
        dialog(MaterialDialog.class).<ListView>findViewById(android.R.id.list).performItemClick(null, 1, 1);
        EditNodoActivity edit = Host.next(EditNodoActivity.class);
        assertEquals("NORTE", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        assertEquals("0992223334", ((EditText) edit.findViewById(R.id.mobile)).getText().toString());
        assertEquals("-0.1412", ((TextView) edit.findViewById(R.id.lat)).getText().toString());
        ((EditText) edit.findViewById(R.id.name)).setText("NORTE ALTO");
        ((TextView) edit.findViewById(R.id.lat)).setText("-0.1300");
        edit.findViewById(R.id.save).performClick();

        // The edited node's marker replaces the old one rather than being added beside it.
        Waits.until("the edited node on the map, in place of the old", () -> titles(map).equals(Arrays.asList("CENTRO", "NORTE ALTO")));
        JsonObject stored = backend.store().find("nodos", "nd2");
        assertEquals("NORTE ALTO", stored.get("name").getAsString());
        assertEquals(-0.13, stored.getAsJsonObject("location").get("lat").getAsDouble(), 0);
        // The marker is found by its title's index, since titles and markers share order.
        Marker marker = map.getMarkers().get(titles(map).lastIndexOf("NORTE ALTO"));
        assertEquals(-0.13, marker.getPosition().getLatitude(), 0);

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Tapping the marker shows its info window. Clicking that asks for confirmation, and
        // confirming starts a call.
        map.performMarkerTap(marker);
        map.getInfoWindowView().findViewById(R.id.infowindow).performClick();
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the call", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialed number differs from the mobile number checked in the form.
        assertEquals("tel:022456789", call.getDataString());
    }

    @Test
    public void theSummaryByTypeOpensTheEquipmentOfAType() {
        NetworkReportActivity report = fromTheNetworkMenu(R.id.action_report, NetworkReportActivity.class);
        // The summary page lists the number of pieces of equipment of each type.
        ListView summary = rows(page(report, ResumenFragment.class).findViewById(R.id.list_network_logs), 3);
        assertEquals(Arrays.asList("ROUTER", "SERVIDOR", "BASE MULTIPUNTO"), column(summary, R.id.descripcion));
        assertEquals(Arrays.asList("2", "1", "1"), column(summary, R.id.cantidad));

        row(summary, 0).performClick();
        ListView equipment = rows(fragmentView(report, "RESUMEN LISTA").findViewById(R.id.list_resumen_lista), 2);
        assertEquals(Arrays.asList("ROUTER PRINCIPAL", "ROUTER NORTE"), column(equipment, R.id.name));
        assertEquals(Arrays.asList("CENTRO", "NORTE"), column(equipment, R.id.nodo));
        // The desc column joins the IP and the status with " - ".
        assertEquals("10.0.0.1 - CONECTADO", column(equipment, R.id.desc).get(0));
    }

    /** Cancels the dialog fragment shown under that tag, as the back key does, and waits until it is gone. */
    private static void cancel(NetworkReportActivity report, String tag) {
        // Looks up the dialog fragment by tag and cancels its dialog. Waiting until getActivity()
        // is null makes sure it is detached before the next step.
        DialogFragment shown = (DialogFragment) report.getSupportFragmentManager().findFragmentByTag(tag);
        shown.getDialog().cancel();
        Waits.until("the " + tag + " dialog gone", () -> shown.getActivity() == null);
    }

    @Test
    public void theReportsAndTheirDialogsLeftWhileTheyLoadAreNoCrash() {
        NetworkActivity network = ModuleScreens.open("pedro", "pedro123", 5, "network", NetworkActivity.class);
        // the server is slow: the summary and the downtime come after the screen is left
        List<Runnable> loading = Waits.holdTasks();
        NetworkReportActivity report;
        // Holding the store's monitor also blocks any backend work that locks the same store,
        // while the report is opened and left.
        synchronized (backend.store()) {
            Shadows.shadowOf(network).clickMenuItem(R.id.action_report);
            report = Host.next(NetworkReportActivity.class);
            Host.leave(report);
        }
        // The held tasks run, and a second of wall clock passes, so late answers reach the
        // activity already left.
        Waits.release(loading);
        long answered = System.currentTimeMillis() + 1000;
        Waits.until("the answers", () -> System.currentTimeMillis() > answered);

        // Reopened, the report has to load fully: three summary rows and four equipment rows.
        Shadows.shadowOf(network).clickMenuItem(R.id.action_report);
        NetworkReportActivity again = Host.next(NetworkReportActivity.class);
        ListView summary = rows(page(again, ResumenFragment.class).findViewById(R.id.list_network_logs), 3);
        rows(page(again, EquiposFragment.class).findViewById(R.id.list_equipos_reporte), 4);
        // Held again, so the type's equipment and the picker's nodes are not delivered before
        // their dialogs close.
        List<Runnable> opening = Waits.holdTasks();
        // a type's equipment is closed before it comes
        row(summary, 0).performClick();
        fragmentView(again, "RESUMEN LISTA");
        cancel(again, "RESUMEN LISTA");
        // the node picker is searched before its nodes come, then closed
        page(again, EquiposFragment.class).findViewById(R.id.nodoPicker).performClick();
        ((EditText) fragmentView(again, "select_category").findViewById(R.id.search)).setText("nor");
        // Advances the main looper 200 ms so work delayed by typing in the search runs before the
        // picker closes.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        cancel(again, "select_category");
        Waits.release(opening);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // After the held answers run and the looper drains, the summary still has its three rows.
        assertEquals(3, summary.getAdapter().getCount());
    }

    @Test
    public void theDowntimeReportsFollowTheLogsAndTheFilters() {
        NetworkReportActivity report = fromTheNetworkMenu(R.id.action_report, NetworkReportActivity.class);
        View equipos = page(report, EquiposFragment.class);
        ListView list = rows(equipos.findViewById(R.id.list_equipos_reporte), 4);
        // this month the antenna, down since March 2024, has been down all along; the rest up
        assertNotEquals("0min", column(list, R.id.time).get(2));
        assertEquals("0min", column(list, R.id.time).get(0));

        pick(equipos.findViewById(R.id.yearPicker), "2024");
        pick(equipos.findViewById(R.id.monthPicker), "3");
        // Choosing a year and month starts a new load, so the times are waited for.
        Waits.until("March 2024", () -> column(list, R.id.time).equals(Arrays.asList("2h 0min", "0min", "11d 6h 0min", "0min")));
        equipos.findViewById(R.id.nodoPicker).performClick();
        // The node picker puts an all-nodes entry first, then each node.
        ListView nodes = rows(fragmentView(report, "select_category").findViewById(R.id.list_nodos), 3);
        assertEquals(Arrays.asList("TODOS LOS NODOS", "CENTRO", "NORTE"), column(nodes, R.id.name));
        // Row 1 chooses CENTRO, leaving its two pieces of equipment, shown as type, name and IP.
        row(nodes, 1).performClick();
        Waits.until("the node's equipment", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("ROUTER: ROUTER PRINCIPAL (10.0.0.1)", "SERVIDOR: SERVIDOR CORREO (10.0.0.5:8080)"), column(list, R.id.equipo));
        // Adding the SERVIDOR type filter leaves one row.
        pick(equipos.findViewById(R.id.typePicker), "SERVIDOR");
        Waits.until("the node's servers", () -> list.getAdapter().getCount() == 1);

        View nodos = page(report, NodosFragment.class);
        HorizontalBarChart chart = nodos.findViewById(R.id.chart1);
        pick(nodos.findViewById(R.id.yearPicker), "2024");
        pick(nodos.findViewById(R.id.monthPicker), "Todos los meses");
        Waits.until("the year's downtime per node", () -> chart.getData() != null && bars(chart).equals(Arrays.asList(120f, 412200f)));
        // Selecting bar 1 toasts the name of the second node.
        chart.selectBar(1);
        assertEquals("NORTE", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePushOpensTheNodeOnTheMapOrOnlyItsTextWithoutAPosition() {
        String action = "app.securityapp.securityapp.NetworkLocationActivity";
        // With a position, one marker titled with the node name is placed at the given coordinates
        // and the camera centres there. The message is shown and the unavailable note hidden.
        NetworkLocationActivity screen = Host.push(NetworkLocationActivity.class, Map.of("action", action,
                "title", "Equipo desconectado", "body", "ANTENA NORTE", "message", "ANTENA NORTE sin conexión", "name", "NORTE",
                "nodo_id", "nd2", "network_id", "n3", "lat", "-0.1412", "lng", "-78.4883"));
        MapboxMap map = map(screen.findViewById(R.id.mapView));
        Waits.until("the node's marker", () -> map.getMarkers().size() == 1);
        assertEquals("NORTE", map.getMarkers().get(0).getTitle());
        assertEquals(-78.4883, map.getMarkers().get(0).getPosition().getLongitude(), 0);
        assertEquals(-0.1412, map.getCameraPosition().target.getLatitude(), 0);
        assertEquals("ANTENA NORTE sin conexión", ((TextView) screen.findViewById(R.id.location_message)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.location_unavailable).getVisibility());

        // With only an action and a title, the title is shown, the unavailable note is visible,
        // and no marker is added.
        NetworkLocationActivity bare = Host.push(NetworkLocationActivity.class, Map.of("action", action, "title", "Equipo desconectado"));
        MapboxMap empty = map(bare.findViewById(R.id.mapView));
        // The style is awaited so the empty-marker check runs once the map is set up.
        Waits.until("the map's style", () -> empty.getStyle() != null);
        assertEquals("Equipo desconectado", ((TextView) bare.findViewById(R.id.location_title)).getText().toString());
        assertEquals(View.VISIBLE, bare.findViewById(R.id.location_unavailable).getVisibility());
        assertTrue(empty.getMarkers().isEmpty());
    }

    @Test
    public void theMapSaysSoWhenTheLocationIsRefused() {
        NodosActivity nodos = fromTheNetworkMenu(R.id.action_nodos, NodosActivity.class);
        // The node screen asks for the location permission when it opens; the test waits for that
        // request.
        Waits.until("the request for the location", () -> Shadows.shadowOf(nodos).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(nodos).getLastRequestedPermission();
        int[] refused = new int[request.requestedPermissions.length];
        // Every requested permission is answered as denied, in an array of the same length.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        nodos.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, refused);
        // The refusal is reported with a toast.
        assertEquals(nodos.getString(R.string.gps_location_required), ShadowToast.getTextOfLatestToast());
    }
}
