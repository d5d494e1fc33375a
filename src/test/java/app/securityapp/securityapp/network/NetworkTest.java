/*
 * Exercises the network equipment screen against a backend started fresh for each test. It covers
 * listing, refresh, search, rename, archive and restore, the add form with its checks, role
 * limits, the per-equipment connection log, and the notifications and intermittences screens. Each
 * test logs in either as the module's admin or as a user without a role, and acts through views,
 * menu items and dialogs. It then checks both what the list shows and what the backend store
 * holds.
 */
package app.securityapp.securityapp.network;

import static app.securityapp.securityapp.ModuleScreens.column;
import static app.securityapp.securityapp.ModuleScreens.dialog;
import static app.securityapp.securityapp.ModuleScreens.fragmentView;
import static app.securityapp.securityapp.ModuleScreens.row;
import static app.securityapp.securityapp.ModuleScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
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
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The network module of Ana's office network; Pedro is its admin, Ana its client with no role. */
    private static NetworkActivity network(String username, String password) {
        return ModuleScreens.open(username, password, 5, "network", NetworkActivity.class);
    }

    /**
     * Reads the equipment record with that id from the backend's networks collection, so tests
     * check what was persisted and not only what the list shows.
     */
    private JsonObject stored(String id) {
        return backend.store().find("networks", id);
    }

    @Test
    public void theEquipmentIsListedFilteredAndRenamed() {
        NetworkActivity activity = network("pedro", "pedro123");
        ListView list = rows(activity.findViewById(R.id.list_network), 4);
        // Names and nodes come in list order; the second row's IP keeps its port.
        assertEquals(Arrays.asList("ROUTER PRINCIPAL", "SERVIDOR CORREO", "ANTENA NORTE", "ROUTER NORTE"), column(list, R.id.name));
        assertEquals(Arrays.asList("CENTRO", "CENTRO", "NORTE", "NORTE"), column(list, R.id.nodo));
        assertEquals("10.0.0.5:8080", column(list, R.id.ip).get(1));

        // refresh tapped twice quickly: each piece is listed once
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh_network);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_refresh_network);
        // The serial executor runs one task at a time in submission order, so this no-op finishes
        // only after every task queued before it. If both refreshes run there, waiting on it waits
        // out both loads. rows(list, 4) then shows nothing was appended twice.
        FutureTask<Void> bothLoads = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(bothLoads);
        Waits.until("both loads", bothLoads::isDone);
        rows(list, 4);

        // by name, node or IP
        ((EditText) activity.findViewById(R.id.search)).setText("norte");
        // The search matches regardless of case: "norte" keeps the two rows whose names and node
        // contain NORTE.
        assertEquals(Arrays.asList("ANTENA NORTE", "ROUTER NORTE"), column(rows(list, 2), R.id.name));
        ((EditText) activity.findViewById(R.id.search)).setText("10.0.0.");
        // A partial IP matches the first two rows. Clearing the text afterwards restores all four.
        assertEquals(Arrays.asList("ROUTER PRINCIPAL", "SERVIDOR CORREO"), column(rows(list, 2), R.id.name));
        ((EditText) activity.findViewById(R.id.search)).setText("");

        // A long click on the name view, not the row, opens the rename dialog filled with the
        // current name. button1 is its positive button.
        row(rows(list, 4), 0).findViewById(R.id.name).performLongClick();
        MaterialDialog rename = dialog(MaterialDialog.class);
        assertEquals("ROUTER PRINCIPAL", ((TextView) rename.findViewById(R.id.name)).getText().toString());
        ((TextView) rename.findViewById(R.id.name)).setText("ROUTER CENTRAL");
        rename.findViewById(android.R.id.button1).performClick();
        // The list updates after the server answers, so the test waits for it, then confirms
        // record n1 was renamed in the store.
        Waits.until("the new name", () -> column(list, R.id.name).get(0).equals("ROUTER CENTRAL"));
        assertEquals("ROUTER CENTRAL", stored("n1").get("name").getAsString());
    }

    @Test
    public void archivedEquipmentIsSeenAmongTheArchivedAndRestored() {
        NetworkActivity activity = network("pedro", "pedro123");
        ListView list = rows(activity.findViewById(R.id.list_network), 4);
        // A long click on the row itself asks to archive. Confirming removes the third row and
        // marks n3 archived in the store.
        assertTrue(row(list, 2).performLongClick());
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("ROUTER PRINCIPAL", "SERVIDOR CORREO", "ROUTER NORTE"), column(rows(list, 3), R.id.name));
        assertTrue(stored("n3").get("archived").getAsBoolean());

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_archives);
        ArchiveNetworksActivity archived = Host.next(ArchiveNetworksActivity.class);
        ListView archivedList = rows(archived.findViewById(R.id.list_archive_networks), 2);
        // Archived entries show as type and name. The list also holds one entry that was already
        // archived.
        assertEquals(Arrays.asList("BASE MULTIPUNTO: ANTENA NORTE", "ROUTER: ROUTER ANTIGUO"), column(archivedList, R.id.name));

        // Tapping an archived row asks to restore. Confirming leaves one archived entry and brings
        // the main list back to four rows.
        row(archivedList, 0).performClick();
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("ROUTER: ROUTER ANTIGUO"), column(rows(archivedList, 1), R.id.name));
        rows(list, 4);
        assertFalse(stored("n3").get("archived").getAsBoolean());
    }

    @Test
    public void anAdminAddsEquipmentOnAPickedNodeOnceTheFormIsRight() {
        NetworkActivity activity = network("pedro", "pedro123");
        ListView list = rows(activity.findViewById(R.id.list_network), 4);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_add_network);
        // The add form is a dialog fragment tagged add_network.
        View form = fragmentView(activity, "add_network");
        ((EditText) form.findViewById(R.id.name_txt)).setText("ENLACE SUR");
        ((EditText) form.findViewById(R.id.ip_txt)).setText("10.0.1");

        // no node picked yet
        form.findViewById(R.id.modal_save).performClick();
        // Saving before a node is chosen only shows a toast.
        assertEquals("Debe seleccionar un nodo", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.nodo).performClick();
        // The node picker lists two nodes; row 1 is NORTE, and its name becomes the button text.
        ListView nodos = rows(fragmentView(activity, "select_category").findViewById(R.id.list_nodos), 2);
        row(nodos, 1).performClick();
        assertEquals("NORTE", ((Button) form.findViewById(R.id.nodo)).getText().toString());

        form.findViewById(R.id.type).performClick();
        ListView types = dialog(MaterialDialog.class).findViewById(android.R.id.list);
        // Position 4 of the type list is PTP AP.
        types.performItemClick(null, 4, 4);
        assertEquals("PTP AP", ((Button) form.findViewById(R.id.type)).getText().toString());

        // a type other than SERVIDOR needs an IP, with a port or not
        form.findViewById(R.id.modal_save).performClick();
        EditText ip = form.findViewById(R.id.ip_txt);
        // "10.0.1" has three parts, so the IP check fails and puts the error on the field.
        assertEquals(activity.getString(R.string.ip_address_not_valid), String.valueOf(ip.getError()));
        ip.setText("10.0.1.9:8291");
        // The second tap comes while the first save is in flight. Finding exactly one stored
        // record below shows it sent nothing more.
        form.findViewById(R.id.modal_save).performClick();
        // a second tap while it is being sent adds nothing more
        form.findViewById(R.id.modal_save).performClick();

        assertEquals("ENLACE SUR", column(rows(list, 5), R.id.name).get(4));
        assertEquals("NORTE", column(list, R.id.nodo).get(4));
        // The record keeps the node by its id (nd2 for NORTE) and the IP with its port.
        List<JsonObject> added = backend.store().where("networks", "name", "ENLACE SUR");
        assertEquals(1, added.size());
        assertEquals("PTP AP", added.get(0).get("type").getAsString());
        assertEquals("nd2", added.get(0).get("nodo_id").getAsString());
        assertEquals("10.0.1.9:8291", added.get(0).get("ip").getAsString());
    }

    @Test
    public void aUserWithoutTheRoleIsRefusedAddingAndArchivingAndAnEmptyNameIsRefused() {
        NetworkActivity activity = network("ana", "ana123");
        ListView list = rows(activity.findViewById(R.id.list_network), 4);
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_add_network);
        // Without the role, the add item only toasts access denied, and no add_network fragment is
        // attached.
        assertEquals(activity.getString(R.string.access_denied), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("add_network"));
        // Rows are not long-clickable for this user, so archiving cannot start. The name view
        // still takes a long click for rename.
        assertFalse(row(list, 0).isLongClickable());

        row(list, 0).findViewById(R.id.name).performLongClick();
        MaterialDialog rename = dialog(MaterialDialog.class);
        ((TextView) rename.findViewById(R.id.name)).setText("");
        rename.findViewById(android.R.id.button1).performClick();
        // An empty name is still sent. The server refuses it with a message shown as a toast, and
        // the stored name stays as it was.
        Waits.until("the server's answer", () -> "Falta el campo name".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("ROUTER PRINCIPAL", stored("n1").get("name").getAsString());
    }

    @Test
    public void aRowOpensTheEquipmentsConnectionLog() {
        NetworkActivity activity = network("ana", "ana123");
        // Tapping a row opens a log dialog tagged NETWORK LOGS, titled with the equipment's type
        // and name.
        row(rows(activity.findViewById(R.id.list_network), 4), 2).performClick();
        View logs = fragmentView(activity, "NETWORK LOGS");
        assertEquals("BASE MULTIPUNTO: ANTENA NORTE", ((TextView) logs.findViewById(R.id.title)).getText().toString());
        ListView list = rows(logs.findViewById(R.id.list_logs), 3);
        assertEquals(Arrays.asList("DESCONECTADO", "CONECTADO", "DESCONECTADO"), column(list, R.id.status));
        assertEquals("2024-03-20 18:30:00", column(list, R.id.created).get(0));

        logs.findViewById(R.id.modal_close).performClick();

        // closed before the log comes: nothing crashes
        Waits.until("the dialog to close", () -> activity.getSupportFragmentManager().findFragmentByTag("NETWORK LOGS") == null);
        List<Runnable> held = Waits.holdTasks();
        row(rows(activity.findViewById(R.id.list_network), 4), 2).performClick();
        fragmentView(activity, "NETWORK LOGS").findViewById(R.id.modal_close).performClick();
        Waits.until("the dialog to close", () -> activity.getSupportFragmentManager().findFragmentByTag("NETWORK LOGS") == null);
        Waits.release(held);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuShowsTheNotificationsAndTheIntermittences() {
        NetworkActivity activity = network("ana", "ana123");
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_notifications);
        // Host.next returns the activity the menu item started.
        NetworkNotificationsActivity notifications = Host.next(NetworkNotificationsActivity.class);
        ListView changes = rows(notifications.findViewById(R.id.list_network_notifications), 5);
        assertEquals("BASE MULTIPUNTO: ANTENA NORTE", column(changes, R.id.title).get(0));
        assertEquals("NODO NORTE", column(changes, R.id.description).get(0));
        assertEquals("2024-03-20 18:30:00", column(changes, R.id.created).get(0));
        // Each change is titled by type and name, described by its node, and stamped with its
        // time.
        assertEquals("ROUTER: ROUTER PRINCIPAL", column(changes, R.id.title).get(1));

        Shadows.shadowOf(activity).clickMenuItem(R.id.action_intermitencias);
        NetworkIntermitenciasActivity intermitencias = Host.next(NetworkIntermitenciasActivity.class);
        ListView flaps = rows(intermitencias.findViewById(R.id.list_network_intermitencias), 2);
        assertEquals(Arrays.asList("ANTENA NORTE", "ROUTER PRINCIPAL"), column(flaps, R.id.equipo));
        // Each intermittence row shows a piece of equipment and how many times it flapped.
        assertEquals(Arrays.asList("2", "1"), column(flaps, R.id.veces));
    }
}
