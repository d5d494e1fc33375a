/*
 * Robolectric tests that drive the app's module screens from sign-in to the backend's stored data.
 * Each test gets a freshly seeded backend, reaches a subscription's module grid through house, and
 * opens one module with module. It then acts on views and polls with Waits.until until the screen
 * and backend.store() agree. Host tracks the controller of every screen opened through Host.next,
 * so Host.leave can finish a screen and run pause, stop and destroy. Tests wrap work in
 * Waits.holdTasks and Waits.release to make answers arrive after a screen or dialog is gone, and
 * they read toasts and dialogs through Robolectric shadows, which expose only the latest one.
 */
package app.securityapp.securityapp;

import static app.securityapp.securityapp.ModuleScreens.dialog;
import static app.securityapp.securityapp.ModuleScreens.fragmentView;
import static app.securityapp.securityapp.ModuleScreens.map;
import static app.securityapp.securityapp.ModuleScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.dummy.DummyContent;
import app.securityapp.securityapp.location.LocationActivity;
import app.securityapp.securityapp.notify.NotifyActivity;
import app.securityapp.securityapp.reminder.ReminderActivity;
import backend.Backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import veg.mediaplayer.sdk.MediaPlayer;

/**
 * Under Robolectric the main looper is simulated, so tests that depend on timing advance it
 * themselves with idle or idleFor.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSecurityTest {
    /**
     * A new backend is created for every test, so seeded records such as subscription s-cs and
     * zones z1 and z2 start unchanged; tests edit and read its store directly.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // Host.start also opens and closes a client for each provider in the manifest, so
        // providers exist before any screen is built.
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        // JUnit runs this after failed tests too, so no test's backend is carried into the next
        // one.
        backend.stop();
    }

    /** Signs in as Ana and opens the modules of her house subscription at that place of the list. */
    static ModulesActivity house(int position) {
        // Host.signIn first logs out any session still open, which lets one test call house twice.
        MainActivity main = Host.signIn("ana", "ana123");
        ListView services = main.findViewById(R.id.list_services);
        // The wait passes only at exactly 7 services, so any change to the seeded service list
        // makes every test here wait and fail.
        Waits.until("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        // getView builds a detached row, and performClick on it runs whatever listener the adapter
        // set on that row view.
        services.getAdapter().getView(0, null, services).performClick();
        RecyclerView list = Host.next(SuscriptionsActivity.class).findViewById(R.id.reciclador);
        // The wait needs exactly 3 subscriptions; the tests use position 0 for the house and
        // position 2 for one without a company.
        Waits.until("the subscriptions", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        list.scrollToPosition(position);
        // scrollToPosition only asks for a layout, and findViewHolderForAdapterPosition returns
        // null until that pass has placed the card, hence the wait before the click.
        Waits.until("the card", () -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return Host.next(ModulesActivity.class);
    }

    /**
     * The ids come back in adapter order, so a module's index in this list is also its grid
     * position.
     */
    private static List<String> moduleIds(ModulesActivity modules) {
        GridView grid = modules.findViewById(R.id.grid_view);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((DummyContent.DummyItem) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /**
     * Host.next checks that the started intent names the expected class before it builds and sets
     * up that screen.
     */
    private static <T extends Activity> T module(ModulesActivity modules, String id, Class<T> screen) {
        GridView grid = modules.findViewById(R.id.grid_view);
        grid.getAdapter().getView(moduleIds(modules).indexOf(id), null, grid).performClick();
        return Host.next(screen);
    }

    /** Picks an item of the screen's options menu as the device builds it; fails when the menu has no such item. */
    public static void menu(Activity activity, int id) {
        // RoboMenu keeps only the items that onCreateOptionsMenu adds. An item the activity leaves
        // out for this screen's state therefore fails the assertion instead of being selected.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(id);
        // getResourceEntryName turns the id into its resource name for the message, for example
        // "no menu item action_add_zone".
        assertNotNull("no menu item " + activity.getResources().getResourceEntryName(id), item);
        activity.onOptionsItemSelected(item);
    }

    /**
     * The view under id must be a TextView, or the cast throws.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Unlike ModuleScreens.rows, this also waits for the list to be VISIBLE, so a hidden list with
     * the right count does not yet pass.
     */
    static void waitForRows(ListView list, int count) {
        Waits.until(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getVisibility() == View.VISIBLE);
    }

    /**
     * Reads straight from the backend, bypassing the app; for s-cs this gives 2 seeded zones, and
     * 3 once one is added.
     */
    private List<JsonObject> zones(String suscription) {
        return backend.store().where("zones", "suscription_id", suscription);
    }

    /** The alarm screen's zones tab, once a tap on its first row plays that zone's stream. */
    private static View playingTheFirstZone(NotifyActivity notify) {
        // The zones tab is reached through a field of the application object, so the wait needs
        // both that field and its view to be set.
        CSEDnet csednet = (CSEDnet) notify.getApplication();
        Waits.until("the zones tab", () -> csednet.videoStreamFragment != null && csednet.videoStreamFragment.getView() != null);
        View tab = csednet.videoStreamFragment.getView();
        ListView list = tab.findViewById(R.id.listZones);
        waitForRows(list, 2);
        row(list, 0).performClick();
        MediaPlayer player = tab.findViewById(R.id.playerView);
        // Returns only after row 0's tap has moved the player to Started, so callers can assert on
        // a playing stream.
        Waits.until("the stream", () -> player.getState() == MediaPlayer.PlayerState.Started);
        return tab;
    }

    @Test
    public void theAlarmScreenPlaysAZonesStreamAndEditsAndDeletesZones() {
        // The house is position 0 of the subscriptions, and its notify module opens
        // NotifyActivity.
        NotifyActivity notify = module(house(0), "notify", NotifyActivity.class);
        View tab = playingTheFirstZone(notify);
        ListView list = tab.findViewById(R.id.listZones);
        assertEquals("SALA", text(row(list, 0), R.id.zone_name));
        assertEquals("01", text(row(list, 0), R.id.zone_code));
        MediaPlayer player = tab.findViewById(R.id.playerView);
        // The caption takes the name of the zone that is playing.
        assertEquals("SALA", ((TextView) tab.findViewById(R.id.textPanelPlayerCaptionText)).getText().toString());
        // a tap on the row that plays keeps the stream, and the spinner it shows goes again
        row(list, 0).performClick();
        // Both checks run right after the click with no wait, so the second tap must leave the
        // spinner hidden and the player state unchanged at once.
        assertEquals(View.GONE, tab.findViewById(R.id.layout_hide_progress).getVisibility());
        assertEquals(MediaPlayer.PlayerState.Started, player.getState());

        // a tap on the code edits the zone, and the tab shows it changed
        row(list, 1).findViewById(R.id.zone_code).performClick();
        // Here the zone is edited in a separate activity, unlike ZonesActivity, which edits in a
        // dialog fragment tagged edit_zone.
        EditZoneActivity edit = Host.next(EditZoneActivity.class);
        assertEquals("COCINA", ((EditText) edit.findViewById(R.id.name_txt)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_txt)).setText("COCINA Y COMEDOR");
        ((EditText) edit.findViewById(R.id.rtsp_txt)).setText("rtsp://127.0.0.1:8554/casa/comedor");
        edit.findViewById(R.id.updateBtn).performClick();
        // row rebuilds the row from adapter data on every poll, so this waits on the data rather
        // than on a stale view.
        Waits.until("the edited zone in the tab", () -> list.getAdapter().getCount() == 2
                && text(row(list, 1), R.id.zone_name).equals("COCINA Y COMEDOR"));
        assertTrue(edit.isFinishing());
        // z2 is the seeded zone behind row 1; the store is checked by id, not by position.
        JsonObject stored = backend.store().find("zones", "z2");
        assertEquals("COCINA Y COMEDOR", stored.get("name").getAsString());
        assertEquals("rtsp://127.0.0.1:8554/casa/comedor", stored.get("rtsp").getAsString());

        // a long press deletes it once confirmed
        row(list, 1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The count drops from 2 to 1 only after the positive button of the confirmation dialog is
        // clicked.
        Waits.until("the zone deleted", () -> list.getAdapter().getCount() == 1);
        assertEquals("Zona eliminada", ShadowToast.getTextOfLatestToast());
        // find returns null once the record has been removed from the store.
        assertNull(backend.store().find("zones", "z2"));
    }

    /** A single tap, confirmed once the time for a second one has passed. */
    private static void tap(View view) {
        // The DOWN and UP events share the same down time; UP comes 50 ms later, well short of a
        // long press.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        // Advancing past the double-tap timeout lets a detector that waits for a second tap report
        // a single one; with the usual 300 ms timeout the looper moves 350 ms.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
    }

    /** Whether a thread runs the timer of the player's panel. */
    private static boolean panelTimerRuns() {
        // Scans the stacks of all live threads; endsWith also matches a nested class such as
        // Outer$PlayerPanelControlVisibleTask. The result is true only while such a task has a
        // frame on some thread.
        return Thread.getAllStackTraces().values().stream().anyMatch(trace -> Arrays.stream(trace)
                .anyMatch(frame -> frame.getClassName().endsWith("PlayerPanelControlVisibleTask")));
    }

    @Test
    public void thePlayersPanelTimerEndsWhenItHidesAndADropNoticedAsTheScreenGoesIsNoCrash() {
        NotifyActivity notify = module(house(0), "notify", NotifyActivity.class);
        MediaPlayer player = playingTheFirstZone(notify).findViewById(R.id.playerView);

        // a tap on the stream shows the panel, whose timer waits; another hides it, and the timer ends
        tap(player);
        // Polls until a thread runs the panel task, which starts after the first tap shows the
        // panel.
        Waits.until("the panel's timer", HomeSecurityTest::panelTimerRuns);
        tap(player);
        // The second tap must end that thread, not only hide the panel.
        Waits.until("the panel's timer to end", () -> !panelTimerRuns());

        // the player reports the stream dropped, and the screen is left before the notice is handled
        ((CSEDnet) notify.getApplication()).videoStreamFragment.Status(MediaPlayer.PlayerNotifyCodes.CP_ERROR_DISCONNECTED.getValue());
        // Host.leave finishes the screen and destroys it at once, before the main looper handles
        // the drop that was just reported.
        Host.leave(notify);
        // Idling runs the work still queued on the main thread against the destroyed screen; this
        // test has no assertion and passes if nothing throws.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theAlarmScreensLeftBeforeTheirAnswersAreNoCrashAndKeepTheSavedReminder() {
        // The same module grid is reused for every visit in this test.
        ModulesActivity modules = house(0);
        // the zones come after the alarm screen is left
        List<Runnable> loading = Waits.holdTasks();
        Host.leave(module(modules, "notify", NotifyActivity.class));
        Waits.release(loading);
        // Nothing is asserted here: the delivered answers must only not crash the destroyed
        // screen.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // the reminder is saved as the screen is left: the next visit shows it
        NotifyActivity notify = module(modules, "notify", NotifyActivity.class);
        // The reminder tab is built after the activity, so its views are looked up only once
        // reminder_btn exists.
        Waits.until("the reminder tab", () -> notify.findViewById(R.id.reminder_btn) != null);
        notify.findViewById(R.id.activate).performClick();
        List<Runnable> saving = Waits.holdTasks();
        notify.findViewById(R.id.reminder_btn).performClick();
        Host.leave(notify);
        Waits.release(saving);
        // String.valueOf turns a missing toast into "null", so the comparison never throws while
        // no toast has been shown yet.
        Waits.until("the reminder saved", () -> "Recordatorio actualizado".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        NotifyActivity again = module(modules, "notify", NotifyActivity.class);
        Waits.until("the reminder tab", () -> again.findViewById(R.id.reminder_btn) != null);
        // The new visit reads the reminder back from the backend, so a checked box shows that the
        // held save arrived.
        assertTrue(((CheckBox) again.findViewById(R.id.activate)).isChecked());

        // a zone is saved and its dialog cancelled before the answer
        menu(again, R.id.action_notify_zones);
        ZonesActivity zones = Host.next(ZonesActivity.class);
        // The zones screen starts with the two seeded zones of s-cs.
        waitForRows(zones.findViewById(R.id.list_zones), 2);
        menu(zones, R.id.action_add_zone);
        View add = fragmentView(zones, "add_zone");
        ((EditText) add.findViewById(R.id.name_txt)).setText("GARAJE");
        ((EditText) add.findViewById(R.id.value_txt)).setText("03");
        List<Runnable> adding = Waits.holdTasks();
        add.findViewById(R.id.modal_save).performClick();
        // The same tag as fragmentView, so this is the dialog whose save was just clicked.
        DialogFragment dialog = (DialogFragment) zones.getSupportFragmentManager().findFragmentByTag("add_zone");
        dialog.getDialog().cancel();
        // getActivity turns null once the fragment is detached, so the held answer arrives with no
        // dialog attached.
        Waits.until("the dialog gone", () -> dialog.getActivity() == null);
        Waits.release(adding);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The stored count still rises from 2 to 3: cancelling the dialog did not stop the save.
        assertEquals(3, zones("s-cs").size());
    }

    @Test
    public void theZonesScreenAddsEditsAndDeletesZones() {
        NotifyActivity notify = module(house(0), "notify", NotifyActivity.class);
        // The zones screen opens from the alarm screen's menu, not from the module grid.
        menu(notify, R.id.action_notify_zones);
        ZonesActivity zones = Host.next(ZonesActivity.class);
        ListView list = zones.findViewById(R.id.list_zones);
        waitForRows(list, 2);

        // The add action shows a dialog fragment tagged add_zone.
        menu(zones, R.id.action_add_zone);
        View add = fragmentView(zones, "add_zone");
        ((EditText) add.findViewById(R.id.name_txt)).setText("GARAJE");
        ((EditText) add.findViewById(R.id.value_txt)).setText("03");
        add.findViewById(R.id.modal_save).performClick();
        waitForRows(list, 3);
        assertEquals("GARAJE", text(row(list, 2), R.id.zone_name));
        assertEquals(3, zones("s-cs").size());
        // The new zone is stored last, at index 2, with its code in the value field.
        assertEquals("03", zones("s-cs").get(2).get("value").getAsString());

        // the code of a row edits name and code; the stream stays
        row(list, 0).findViewById(R.id.zone_code).performClick();
        // The edit dialog is prefilled from the row's zone.
        View edit = fragmentView(zones, "edit_zone");
        assertEquals("SALA", ((EditText) edit.findViewById(R.id.name_txt)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_txt)).setText("SALA – TV");
        ((EditText) edit.findViewById(R.id.value_txt)).setText("10");
        edit.findViewById(R.id.modal_save).performClick();
        // The wait needs the list visible again and row 0 showing the new code.
        Waits.until("the edited code", () -> list.getVisibility() == View.VISIBLE && text(row(list, 0), R.id.zone_code).equals("10"));
        assertEquals("SALA – TV", backend.store().find("zones", "z1").get("name").getAsString());
        // z1 is row 0's zone; its rtsp must keep the seeded value after an edit from this dialog,
        // which has no stream field.
        assertEquals("rtsp://127.0.0.1:8554/casa/sala", backend.store().find("zones", "z1").get("rtsp").getAsString());

        // a long press asks, then deletes
        row(list, 2).performLongClick();
        // dialog waits until the latest dialog is an AlertDialog, since the long press shows it
        // asynchronously.
        dialog(AlertDialog.class).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(list, 2);
        // Deleting row 2 removes only the zone added to s-cs, and s-ls keeps its single zone.
        assertEquals(2, zones("s-cs").size());
        assertEquals(1, zones("s-ls").size());
    }

    @Test
    public void aZoneFormNeedsEveryFieldAndAZoneGoneMeanwhileIsReported() {
        NotifyActivity notify = module(house(0), "notify", NotifyActivity.class);
        menu(notify, R.id.action_notify_zones);
        ZonesActivity zones = Host.next(ZonesActivity.class);
        ListView list = zones.findViewById(R.id.list_zones);
        waitForRows(list, 2);

        menu(zones, R.id.action_add_zone);
        View add = fragmentView(zones, "add_zone");
        ((EditText) add.findViewById(R.id.name_txt)).setText("GARAJE");
        // The value field is left empty, so the save must not reach the backend.
        add.findViewById(R.id.modal_save).performClick();
        // getError returns a CharSequence; String.valueOf lets it be compared with the
        // required-field string.
        assertEquals(zones.getString(R.string.error_field_required),
                String.valueOf(((EditText) add.findViewById(R.id.value_txt)).getError()));
        // Still the 2 seeded zones: the form was refused before any request was made.
        assertEquals(2, zones("s-cs").size());

        // the zone was deleted elsewhere after the list was shown
        backend.store().all("zones").remove(backend.store().find("zones", "z1"));
        row(list, 0).findViewById(R.id.zone_code).performClick();
        View edit = fragmentView(zones, "edit_zone");
        edit.findViewById(R.id.modal_save).performClick();
        // The backend's answer to saving a zone that no longer exists is shown as a toast.
        Waits.until("the server's answer", () -> "Zona no encontrada".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After this failure the edit dialog stays open instead of being dismissed.
        assertNotNull(zones.getSupportFragmentManager().findFragmentByTag("edit_zone"));
    }

    @Test
    public void aPropertyLocationIsSavedAndShownAgain() {
        // Granted before the screen opens, so the screen does not ask for a permission.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.2105);
        here.setLongitude(-78.4933);
        // The fix carries the current time.
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);

        ModulesActivity modules = house(0);
        LocationActivity location = module(modules, "location", LocationActivity.class);
        // Before anything moves, the marker sits at the property's seeded position.
        Marker home = marker(location);
        assertEquals("Mi casa", home.getTitle());
        assertEquals(-0.1806531, home.getPosition().getLatitude(), 1e-7);
        assertEquals(-78.4878001, home.getPosition().getLongitude(), 1e-7);

        // the device's place becomes the property's once saved
        View save = location.findViewById(R.id.saveLocation);
        // Saving is offered only after the marker has moved.
        assertEquals(View.GONE, save.getVisibility());
        // move2Current moves the marker to the simulated device fix, which makes the save button
        // visible.
        location.findViewById(R.id.move2Current).performClick();
        Waits.until("the save button", () -> save.getVisibility() == View.VISIBLE);
        assertEquals(-0.2105, home.getPosition().getLatitude(), 1e-7);
        save.performClick();
        // android.R.id.button1 is the id of a dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        Waits.until("the location saved", () -> "Guardado!".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        JsonArray stored = backend.store().find("suscriptions", "s-cs").getAsJsonArray("location");
        // The stored pair is longitude first, then latitude: index 0 holds -78.4933 and index 1
        // holds -0.2105.
        assertEquals(-78.4933, stored.get(0).getAsDouble(), 1e-7);
        assertEquals(-0.2105, stored.get(1).getAsDouble(), 1e-7);

        // The screen is finished so that the next visit loads the location from the backend again.
        location.finish();
        Marker again = marker(module(modules, "location", LocationActivity.class));
        assertEquals(-0.2105, again.getPosition().getLatitude(), 1e-7);
        assertEquals(-78.4933, again.getPosition().getLongitude(), 1e-7);
    }

    @Test
    public void aPropertyLocationIsShownOnceThePermissionIsGranted() {
        // No permission is granted, so the screen has to ask for one.
        LocationActivity location = module(house(0), "location", LocationActivity.class);
        Waits.until("the permission request", () -> Shadows.shadowOf(location).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(location).getLastRequestedPermission();
        // Grants first and then delivers the result directly, as the system would after the user
        // accepts.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        location.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Mi casa", marker(location).getTitle());
    }

    /** The property's marker, once the screen has loaded it. */
    private static Marker marker(LocationActivity location) {
        // map waits for the map view to hand out its map before any markers are read.
        MapboxMap map = map(location.findViewById(R.id.mapView));
        // The wait needs exactly one marker, the property's, before returning it.
        Waits.until("the property's marker", () -> map.getMarkers().size() == 1);
        return map.getMarkers().get(0);
    }

    @Test
    public void aReminderIsSavedAndShownAgain() {
        ModulesActivity modules = house(0);
        ReminderActivity reminder = module(modules, "reminder", ReminderActivity.class);
        CheckBox activate = reminder.findViewById(R.id.activate);
        // The seeded reminder of s-cs is inactive.
        assertFalse(activate.isChecked());
        // The time picker stays hidden until the reminder is activated.
        assertEquals(View.GONE, reminder.findViewById(R.id.timePicker).getVisibility());

        activate.performClick();
        TimePicker time = reminder.findViewById(R.id.timePicker);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Sets 21:45; the save must store hour and minute as separate fields.
        time.setHour(21);
        time.setMinute(45);
        ((EditText) reminder.findViewById(R.id.repeticiones)).setText("3");
        reminder.findViewById(R.id.reminder_btn).performClick();
        Waits.until("the reminder saved", () -> "Recordatorio actualizado".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The reminder is stored as an object inside the subscription record.
        JsonObject stored = backend.store().find("suscriptions", "s-cs").getAsJsonObject("reminder");
        assertTrue(stored.get("active").getAsBoolean());
        assertEquals(21, stored.get("hour").getAsInt());
        assertEquals(45, stored.get("minute").getAsInt());
        assertEquals(3, stored.get("repeat").getAsInt());

        reminder.finish();
        // A new visit must show the stored values again, not the form's defaults.
        ReminderActivity again = module(modules, "reminder", ReminderActivity.class);
        assertTrue(((CheckBox) again.findViewById(R.id.activate)).isChecked());
        assertEquals(21, ((TimePicker) again.findViewById(R.id.timePicker)).getHour());
        assertEquals("3", ((EditText) again.findViewById(R.id.repeticiones)).getText().toString());
    }

    @Test
    public void aReminderSwitchedOffFromTheAlarmScreenIsSavedWithoutRepetitions() {
        // Changes the stored reminder in place before the screen loads it, so the screen opens
        // active with 2 repetitions.
        JsonObject seeded = backend.store().find("suscriptions", "s-cs").getAsJsonObject("reminder");
        seeded.addProperty("active", true);
        seeded.addProperty("repeat", 2);
        NotifyActivity notify = module(house(0), "notify", NotifyActivity.class);
        Waits.until("the reminder tab", () -> notify.findViewById(R.id.reminder_btn) != null);
        CheckBox activate = notify.findViewById(R.id.activate);
        EditText repeat = notify.findViewById(R.id.repeticiones);
        assertTrue(activate.isChecked());
        assertEquals("2", repeat.getText().toString());

        // Unchecking hides the repetitions field.
        activate.performClick();
        assertEquals(View.GONE, notify.findViewById(R.id.repeatWrapper).getVisibility());
        notify.findViewById(R.id.reminder_btn).performClick();
        Waits.until("the reminder saved", () -> "Recordatorio actualizado".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        JsonObject stored = backend.store().find("suscriptions", "s-cs").getAsJsonObject("reminder");
        assertFalse(stored.get("active").getAsBoolean());
        // The saved reminder has 0 repetitions even though the field still held 2.
        assertEquals(0, stored.get("repeat").getAsInt());
    }

    @Test
    public void theCoverageOfTheSubscriptionsCompanyIsListedAndNoneWithoutACompany() {
        // Position 0 of the subscriptions has a company, so its grid offers the cobertura module.
        CoberturaActivity coverage = module(house(0), "cobertura", CoberturaActivity.class);
        ListView list = coverage.findViewById(R.id.list_cobertura);
        // The company's two seeded coverage areas are listed.
        waitForRows(list, 2);
        assertEquals("Quito Norte", text(row(list, 0), R.id.cobertura_name));
        assertEquals("Sangolquí, San Rafael y Conocoto", text(row(list, 1), R.id.cobertura_description));
        // The empty message stays hidden while the list has rows.
        assertEquals(View.GONE, coverage.findViewById(R.id.empty_txt).getVisibility());

        // the department has no company: no coverage module
        assertFalse(moduleIds(house(2)).contains("cobertura"));
    }
}
