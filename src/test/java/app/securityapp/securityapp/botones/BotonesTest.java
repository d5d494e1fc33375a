/*
 * Robolectric tests cover the buttons module against a local backend that is started fresh for
 * each test. They check listing, search, renaming, archiving, press logs and the location map,
 * which offers a call. Each test signs in as Ana or Pedro and opens the module through
 * ModuleScreens.open. It reads rows with the ModuleScreens helpers and compares them with the
 * "botones" collection in the store. Store entries are edited before the screen loads when a test
 * needs unusual data. Asynchronous answers are awaited with Waits.until, and device permissions
 * are granted through Robolectric shadows before the screens that need them.
 */
package app.securityapp.securityapp.botones;

import static app.securityapp.securityapp.ModuleScreens.column;
import static app.securityapp.securityapp.ModuleScreens.dialog;
import static app.securityapp.securityapp.ModuleScreens.fragmentView;
import static app.securityapp.securityapp.ModuleScreens.map;
import static app.securityapp.securityapp.ModuleScreens.row;
import static app.securityapp.securityapp.ModuleScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.ModuleScreens;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.Waits;
import backend.Backend;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BotonesTest {
    /**
     * Set in startBackend and stopped in stopBackend, so changes made to buttons in one test never
     * reach the next.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The buttons of Ana's neighbourhood; Pedro is their admin, Ana their client with no role. */
    private static BotonesActivity botones(String username, String password) {
        // The module is opened by its id "botones" and must come up as a BotonesActivity.
        return ModuleScreens.open(username, password, 6, "botones", BotonesActivity.class);
    }

    @Test
    public void theButtonsAreListedFilteredAndRenamedButNotArchivedWithoutTheRole() {
        // one has reported a position in whole degrees
        JsonArray location = backend.store().find("botones", "b2").getAsJsonArray("location");
        // The location array of b2 gets whole-number coordinates, and the list must still show all
        // three buttons.
        location.set(0, new JsonPrimitive(-78));
        location.set(1, new JsonPrimitive(-1));
        BotonesActivity activity = botones("ana", "ana123");
        ListView list = rows(activity.findViewById(R.id.list_network), 3);
        assertEquals(Arrays.asList("BOTON TIENDA", "BOTON ESCUELA", "BOTON PARQUE"), column(list, R.id.name));
        // Battery levels are shown as percentages, including 0%.
        assertEquals(Arrays.asList("80%", "8%", "0%"), column(list, R.id.battery));
        assertEquals("358240051111110", column(list, R.id.imei).get(0));

        // by name, phone or IMEI
        ((EditText) activity.findViewById(R.id.search)).setText("escuela");
        // Search is case-insensitive: "escuela" finds "BOTON ESCUELA".
        assertEquals(Arrays.asList("BOTON ESCUELA"), column(rows(list, 1), R.id.name));
        ((EditText) activity.findViewById(R.id.search)).setText("110003");
        // "110003" is not in any name, so it matches BOTON PARQUE through its phone or IMEI.
        assertEquals(Arrays.asList("BOTON PARQUE"), column(rows(list, 1), R.id.name));
        ((EditText) activity.findViewById(R.id.search)).setText("");

        // Ana has no role, so rows are not long-clickable and cannot be archived, though a long
        // press on the name still renames.
        assertFalse(row(rows(list, 3), 0).isLongClickable());
        row(list, 0).findViewById(R.id.name).performLongClick();
        MaterialDialog rename = dialog(MaterialDialog.class);
        assertEquals("BOTON TIENDA", ((TextView) rename.findViewById(R.id.name)).getText().toString());
        ((TextView) rename.findViewById(R.id.name)).setText("BOTON FARMACIA");
        rename.findViewById(android.R.id.button1).performClick();
        // The list shows the new name once the rename answer arrives, and the store holds it too.
        Waits.until("the new name", () -> column(list, R.id.name).get(0).equals("BOTON FARMACIA"));
        assertEquals("BOTON FARMACIA", backend.store().find("botones", "b1").get("name").getAsString());
    }

    @Test
    public void anAdminArchivesAButton() {
        BotonesActivity activity = botones("pedro", "pedro123");
        ListView list = rows(activity.findViewById(R.id.list_network), 3);
        // Pedro is admin, so a long click on row 2 is handled and asks for confirmation.
        assertTrue(row(list, 2).performLongClick());
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The archived button leaves the list at once and is kept in the store with archived set
        // to true.
        assertEquals(Arrays.asList("BOTON TIENDA", "BOTON ESCUELA"), column(rows(list, 2), R.id.name));
        assertTrue(backend.store().find("botones", "b3").get("archived").getAsBoolean());
    }

    @Test
    public void theStatusCircleOpensTheButtonsPresses() {
        BotonesActivity activity = botones("ana", "ana123");
        // The status circle opens a fragment tagged "BOTONES LOGS" showing the button's phone and
        // its presses.
        row(rows(activity.findViewById(R.id.list_network), 3), 0).findViewById(R.id.circle).performClick();
        View logs = fragmentView(activity, "BOTONES LOGS");
        assertEquals("593991110001", ((TextView) logs.findViewById(R.id.phone)).getText().toString());
        ListView list = rows(logs.findViewById(R.id.list_logs), 3);
        assertEquals(Arrays.asList("PÁNICO", "PÁNICO", "BATERÍA"), column(list, R.id.tipo));
        // The first press shows its full creation time.
        assertEquals("2024-03-15 11:58:00", column(list, R.id.created).get(0));
    }

    @Test
    public void aRowShowsTheButtonOnTheMapAndCallsItFromTheInfoWindow() {
        // the device lets the app know where it is
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BotonesActivity activity = botones("ana", "ana123");
        ListView list = rows(activity.findViewById(R.id.list_network), 3);
        row(list, 0).performClick();
        BotonLocationActivity location = Host.next(BotonLocationActivity.class);
        assertEquals("BOTON TIENDA", location.getTitle().toString());
        MapboxMap map = map(location.findViewById(R.id.mapView));
        Waits.until("the button's marker", () -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        // The marker takes the stored coordinates exactly, with a delta of zero.
        assertEquals(-0.1962341, marker.getPosition().getLatitude(), 0);
        assertEquals(-78.4836512, marker.getPosition().getLongitude(), 0);
        assertTrue(marker.getSnippet().startsWith("IMEI: 358240051111110\nTeléfono: 593991110001"));
        Waits.until("my own position", () -> map.getLocationComponent().isLocationComponentEnabled());

        // With CALL_PHONE granted, confirming in the info window starts an ACTION_CALL intent to
        // the button's phone.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        map.performMarkerTap(marker);
        map.getInfoWindowView().findViewById(R.id.infowindow).performClick();
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The call starts asynchronously after the confirm, hence the wait for a started activity.
        Waits.until("the call", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:593991110001", call.getDataString());

        // a button that never reported a position gets no marker
        row(list, 2).performClick();
        MapboxMap none = map(Host.next(BotonLocationActivity.class).findViewById(R.id.mapView));
        // No marker is expected at all, so there is nothing to wait for; a fixed idle gives the
        // map time before checking.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(none.getMarkers().isEmpty());
    }

    @Test
    public void myPositionIsShownOnceTheUserAllowsTheLocation() {
        row(rows(botones("ana", "ana123").findViewById(R.id.list_network), 3), 0).performClick();
        BotonLocationActivity location = Host.next(BotonLocationActivity.class);
        MapboxMap map = map(location.findViewById(R.id.mapView));
        // Without the location permission granted, the screen requests it first.
        Waits.until("the request for the location", () -> Shadows.shadowOf(location).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(location).getLastRequestedPermission();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        // Delivering the grant through onRequestPermissionsResult, as the system would, makes the
        // map turn on the user's own position.
        location.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Waits.until("my own position", () -> map.getLocationComponent().isLocationComponentEnabled());
    }
}
