/*
 * Robolectric tests of the missing-reports screens, each run against the Backend that Host.start
 * returns before the test and that is stopped after it. Each test signs in, opens the list
 * activity from the home menu and drives the real widgets: cards in the list fragment's
 * RecyclerView, MaterialDialog lists, the province and city picker activities, and the date and
 * time pickers. The helpers wait with Waits.until for asynchronous loads before they read any
 * view. card, titles and choose therefore only work once the screen that holds their views has
 * been started. Assertions check both what the screens show and the records the backend store ends
 * up holding.
 */
package app.securityapp.securityapp.desaparecidos;

import static app.securityapp.securityapp.ModuleScreens.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.CityActivity;
import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.MainActivity;
import app.securityapp.securityapp.ProvinciaActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.Waits;
import app.securityapp.securityapp.util.RecyclerFragment;
import backend.Backend;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
public class DesaparecidosTest {
    /**
     * The backend for the current test; tests read and change its store directly to set up or
     * check what the screens load.
     */
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        // Runs in @After, so the backend is stopped even when a test fails.
        backend.stop();
    }

    /** Ana's missing reports, from the home's menu. */
    private static DesaparecidosActivity desaparecidos() {
        MainActivity main = Host.signIn("ana", "ana123");
        // The menu click goes through the shadow of the home activity, and the activity it started
        // is taken as the list; the caller still has to wait for the list to load.
        Shadows.shadowOf(main).clickMenuItem(R.id.action_desaparecidos);
        return Host.next(DesaparecidosActivity.class);
    }

    private static RecyclerFragment<?> fragment(FragmentActivity activity, int id) {
        // findFragmentById gives null when the container holds no fragment, and the cast then
        // passes null on; a fragment of another type fails here with a ClassCastException.
        return (RecyclerFragment<?>) activity.getSupportFragmentManager().findFragmentById(id);
    }

    /** The titles of the cards, once that many reports are listed. */
    private static List<String> titles(RecyclerFragment<?> fragment, int count) {
        // Both conditions are needed because the count can already match while a refresh is still
        // under way. A list that settles at another count never satisfies the wait, whose label
        // reads e.g. "3 reports".
        Waits.until(count + " reports", () -> fragment.getOriginAdapter().getItemCount() == count
                && !fragment.getRecyclerRefreshLayout().isRefreshing());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each card comes through card(), which scrolls to it first, so rows past the visible
            // part of the list are read too.
            titles.add(text(card(fragment, i), R.id.title));
        }
        return titles;
    }

    private static View card(RecyclerFragment<?> fragment, int position) {
        RecyclerView list = fragment.getRecyclerView();
        // Only bound positions have a view holder, so the list is scrolled there first and the
        // wait covers the layout pass that binds it.
        list.scrollToPosition(position);
        Waits.until("the card", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void pick(MaterialDialog dialog, int position) {
        ListView items = dialog.findViewById(android.R.id.list);
        // Builds a fresh row view from the adapter and passes the position as both position and
        // id. That fires the list's item-click listener the way a tap on the row does, without the
        // row being laid out.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
    }

    /** Taps the row at that place of a picker's list, once it is loaded. */
    private static void choose(Activity picker, int listId, int position) {
        ListView rows = picker.findViewById(listId);
        // The picker fills its adapter asynchronously; waiting for more rows than the position
        // keeps getView from being asked for an index past the end.
        Waits.until("the places", () -> rows.getAdapter() != null && rows.getAdapter().getCount() > position);
        // The click goes to the view the adapter builds for that row, not to the ListView, so it
        // only has an effect where the adapter sets a click listener on its row views.
        rows.getAdapter().getView(position, null, rows).performClick();
    }

    /**
     * Fills the report form as a user does (type and province at those places of their lists, or the
     * defaults: the user's own), and saves it.
     */
    private static void report(DesaparecidosActivity list, int tipo, int province, String name, String age, String place) {
        Shadows.shadowOf(list).clickMenuItem(R.id.action_add);
        AddDesaparecidoActivity add = Host.next(AddDesaparecidoActivity.class);
        // A negative tipo or province leaves the form's default. The first call in the person test
        // passes -1 for both, and the stored record comes out as PERSONA with city ci1.
        if (tipo >= 0) {
            add.findViewById(R.id.tipo_btn).performClick();
            pick(dialog(MaterialDialog.class), tipo);
        }
        // the gallery answers with a picture
        add.findViewById(R.id.add_photo_btn).performClick();
        // The photo button must start an ACTION_GET_CONTENT request. The result is answered with a
        // file Uri to an image under the stubs directory, made absolute against the working
        // directory.
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        Shadows.shadowOf(add).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("stubs/backend/files/images/emergencia.png").getAbsoluteFile())));
        // Choosing a province does not choose a city, so the city picker is opened next and its
        // first row taken.
        if (province >= 0) {
            add.findViewById(R.id.provincia_btn).performClick();
            choose(Host.next(ProvinciaActivity.class), R.id.list_provincias, province);
            add.findViewById(R.id.city_btn).performClick();
            choose(Host.next(CityActivity.class), R.id.list_cities, 0);
        }
        ((EditText) add.findViewById(R.id.name)).setText(name);
        // A null age leaves the field untouched, as for a vehicle.
        if (age != null) ((EditText) add.findViewById(R.id.age)).setText(age);
        ((EditText) add.findViewById(R.id.place)).setText(place);
        ((EditText) add.findViewById(R.id.description_txt)).setText("Visto por última vez al mediodía");

        // The date picker is a DialogFragment tagged datePicker that shows asynchronously, so its
        // dialog is looked up only after the tag resolves.
        add.findViewById(R.id.since_date_btn).performClick();
        Waits.until("the date picker", () -> add.getSupportFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog date = (DatePickerDialog) ((DialogFragment) add.getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months are zero-based: index 2 is the third month, and that is the month the
        // wait below expects on the button.
        date.updateDate(2024, 2, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the date", () -> text(add.getWindow().getDecorView(), R.id.since_date_btn).equals("2024-03-10"));
        add.findViewById(R.id.since_time_btn).performClick();
        // The time picker is a plain dialog, taken as the latest one shown right after the
        // button's click.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 7 and minute 5 must appear zero-padded on the button as 07:05.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the time", () -> text(add.getWindow().getDecorView(), R.id.since_time_btn).equals("07:05"));

        add.findViewById(R.id.save_btn).performClick();
        // The form finishing is the sign that the save went through; callers then wait for the
        // list to reach its new count.
        Waits.until("the report to be saved", add::isFinishing);
    }

    @Test
    public void theReportsAreListedNearestFirstAndTheirContactIsCalled() {
        RecyclerFragment<?> fragment = fragment(desaparecidos(), R.id.desaparecidos_fragment);
        // The expected order is the one the screen must produce from the seeded reports. Each
        // title is upper-cased, and for a person it joins the name and the age.
        assertEquals(List.of("FIRULAIS", "CARLOS ANDRADE, 12 AÑOS", "CHEVROLET AVEO PBA-1234"), titles(fragment, 3));
        View carlos = card(fragment, 1);
        assertEquals("LUIS MORA", text(carlos, R.id.name));
        assertEquals("PERSONA", text(carlos, R.id.tipo));
        assertEquals("LUGAR: PARQUE LA CAROLINA\nFECHA: 2024-03-01 16:30:00\nDESCRIPCIÓN: CAMISETA ROJA, JEAN AZUL",
                text(carlos, R.id.description));
        // only the author may mark a report found
        assertEquals(View.GONE, carlos.findViewById(R.id.encontrado_btn).getVisibility());
        assertEquals(View.VISIBLE, card(fragment, 0).findViewById(R.id.encontrado_btn).getVisibility());

        // CALL_PHONE is granted first, so confirming the dialog leads straight to an ACTION_CALL
        // intent, read from the application shadow's record of started activities.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        card(fragment, 1).findViewById(R.id.phone).performClick();
        // button1 is the dialog's positive button, so this click confirms the call.
        dialog(MaterialDialog.class).findViewById(android.R.id.button1).performClick();
        Intent call = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:593993175071", call.getDataString());
    }

    @Test
    public void aPersonAndAVehicleAreReportedWithAPhotoAndListed() {
        DesaparecidosActivity list = desaparecidos();
        RecyclerFragment<?> fragment = fragment(list, R.id.desaparecidos_fragment);
        // Waiting for the three seeded reports first keeps the later wait for five from being met
        // by a list still in its first load.
        titles(fragment, 3);
        // Default type and province: the record below comes out as PERSONA with the user's own
        // city and id.
        report(list, -1, -1, "Juan Pérez", "9", "Parque El Ejido");
        // a vehicle has no age: the form hides it; this one went missing in Guayaquil
        report(list, 2, 1, "Toyota Hilux PCD-987", null, "Av. 9 de Octubre");

        // The two new reports head the list, ahead of the seeded ones.
        List<String> titles = titles(fragment, 5);
        assertEquals("JUAN PÉREZ, 9 AÑOS", titles.get(0));
        assertEquals("TOYOTA HILUX PCD-987", titles.get(1));
        // The store keeps names upper-cased, so the lookup uses the upper-case form.
        JsonObject person = backend.store().where("desaparecidos", "name", "JUAN PÉREZ").get(0);
        assertEquals("PERSONA", person.get("tipo").getAsString());
        assertEquals("9", person.get("age").getAsString());
        assertEquals("PARQUE EL EJIDO", person.get("place").getAsString());
        assertEquals("2024-03-10 07:05:00", person.get("since").getAsString());
        assertEquals("ci1", person.get("city_id").getAsString());
        assertEquals("u1", person.get("user_id").getAsString());
        assertEquals("DESAPARECIDO", person.get("estado").getAsString());
        // The photo field names a file the backend keeps under images/, so the upload must have
        // reached the store.
        assertNotNull(backend.store().file("images/" + person.get("photo").getAsString()));
        JsonObject vehicle = backend.store().where("desaparecidos", "name", "TOYOTA HILUX PCD-987").get(0);
        assertEquals("VEHICULO", vehicle.get("tipo").getAsString());
        // The hidden age is sent as an empty string, not left out.
        assertEquals("", vehicle.get("age").getAsString());
        // Province row 1 and its first city give these ids.
        assertEquals("p2", vehicle.get("province_id").getAsString());
        assertEquals("ci3", vehicle.get("city_id").getAsString());
        assertNotNull(backend.store().file("images/" + vehicle.get("photo").getAsString()));
    }

    @Test
    public void theReportsAreSearchedByTypeAndPlace() {
        DesaparecidosActivity list = desaparecidos();
        RecyclerFragment<?> fragment = fragment(list, R.id.desaparecidos_fragment);
        titles(fragment, 3);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_search);
        MaterialDialog search = dialog(MaterialDialog.class);
        search.findViewById(R.id.tipo).performClick();
        // The search dialog's type list has VEHICULO at position 3, one later than in the add
        // form's list, where report() picks it at 2.
        pick(dialog(MaterialDialog.class), 3);
        assertEquals("VEHICULO", text(search.getCustomView(), R.id.tipo));
        search.findViewById(R.id.province).performClick();
        choose(Host.next(ProvinciaActivity.class), R.id.list_provincias, 1);
        // Choosing a province resets the city to the all-cities label, so the search covers the
        // whole province.
        assertEquals("Guayas", text(search.getCustomView(), R.id.province));
        assertEquals("Todas las ciudades", text(search.getCustomView(), R.id.city));
        // Confirming reloads the list with the filter, which leaves the one vehicle report of that
        // province.
        search.findViewById(android.R.id.button1).performClick();

        assertEquals(List.of("CHEVROLET AVEO PBA-1234"), titles(fragment, 1));
    }

    @Test
    public void aReportIsViewedMarkedFoundAndThenInTheHistory() {
        // its position is in whole degrees
        JsonArray location = backend.store().find("desaparecidos", "ds3").getAsJsonArray("location");
        // Both values are integers, set before the list is opened so that its first load already
        // finds them.
        location.set(0, new JsonPrimitive(-78));
        location.set(1, new JsonPrimitive(0));
        DesaparecidosActivity list = desaparecidos();
        RecyclerFragment<?> fragment = fragment(list, R.id.desaparecidos_fragment);
        titles(fragment, 3);
        // Tapping the first card's title opens the detail screen of that report.
        card(fragment, 0).findViewById(R.id.title).performClick();
        VerDesaparecidoActivity view = Host.next(VerDesaparecidoActivity.class);
        // The detail loads asynchronously, so the wait is on its title text.
        Waits.until("the report", () -> text(view.getWindow().getDecorView(), R.id.title).equals("FIRULAIS"));
        assertEquals("MASCOTA DESAPARECIDA", view.getTitle().toString());
        assertEquals("ANA PEREZ", text(view.getWindow().getDecorView(), R.id.name));
        // The image opens a dialog, which is dismissed so that it is not left showing over the
        // next step.
        view.findViewById(R.id.image).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        view.findViewById(R.id.encontrado_btn).performClick();
        dialog(MaterialDialog.class).findViewById(android.R.id.button1).performClick();
        // Confirming found closes the detail screen, and by then the store holds the new estado.
        Waits.until("the screen to close", view::isFinishing);
        assertEquals("ENCONTRADO", backend.store().find("desaparecidos", "ds3").get("estado").getAsString());

        Shadows.shadowOf(list).clickMenuItem(R.id.action_archive);
        HistorialDesaparecidosActivity history = Host.next(HistorialDesaparecidosActivity.class);
        RecyclerFragment<?> found = fragment(history, R.id.historial_desaparecidos_fragment);
        // The history lists found reports: the one just marked and a seeded one.
        assertEquals(List.of("FIRULAIS", "ROSA QUISPE, 70 AÑOS"), titles(found, 2));
        assertEquals(View.VISIBLE, card(found, 0).findViewById(R.id.found).getVisibility());
        // the history has the same search
        Shadows.shadowOf(history).clickMenuItem(R.id.action_search);
        MaterialDialog search = dialog(MaterialDialog.class);
        search.findViewById(R.id.tipo).performClick();
        // Position 1 of the search's type list leaves only the seeded found report.
        pick(dialog(MaterialDialog.class), 1);
        search.findViewById(android.R.id.button1).performClick();
        assertEquals(List.of("ROSA QUISPE, 70 AÑOS"), titles(found, 1));
        // each new search asks on the history's one queue: no threads pile up
        long dispatchers = volleyThreads();
        for (int i = 0; i < 3; i++) {
            ((HistorialDesaparecidosFragment) found).reload();
            assertEquals(List.of("ROSA QUISPE, 70 AÑOS"), titles(found, 1));
        }
        // An equal count means the reloads started no new Volley dispatchers.
        assertEquals(dispatchers, volleyThreads());
    }

    private static long volleyThreads() {
        // Counts the live NetworkDispatcher threads of every queue in the process, so only the
        // difference between two calls is meaningful.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof com.android.volley.NetworkDispatcher).count();
    }

    @Test
    public void theReportFormKeepsTheCityOfTheSameProvinceAndAsksForANewOnesCity() {
        DesaparecidosActivity list = desaparecidos();
        titles(fragment(list, R.id.desaparecidos_fragment), 3);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_add);
        AddDesaparecidoActivity add = Host.next(AddDesaparecidoActivity.class);
        add.findViewById(R.id.provincia_btn).performClick();
        choose(Host.next(ProvinciaActivity.class), R.id.list_provincias, 0);
        // Province row 0 is the one of the user's own city, so the default city stays on the
        // button.
        assertEquals("Quito", text(add.getWindow().getDecorView(), R.id.city_btn));

        // Guayas: Quito is not one of its cities
        add.findViewById(R.id.provincia_btn).performClick();
        choose(Host.next(ProvinciaActivity.class), R.id.list_provincias, 1);
        // A province without that city resets the button to its placeholder text.
        assertEquals("Ciudad", text(add.getWindow().getDecorView(), R.id.city_btn));
        add.findViewById(R.id.save_btn).performClick();
        // The missing city is reported by a toast, not by a field error.
        assertTrue(ShadowToast.showedToast("Seleccione la ciudad"));
    }

    @Test
    public void theReportFormChecksEveryFieldBeforeSending() {
        DesaparecidosActivity list = desaparecidos();
        titles(fragment(list, R.id.desaparecidos_fragment), 3);
        Shadows.shadowOf(list).clickMenuItem(R.id.action_add);
        AddDesaparecidoActivity add = Host.next(AddDesaparecidoActivity.class);
        // Saves a form that has not been touched.
        add.findViewById(R.id.save_btn).performClick();

        for (int field : new int[]{R.id.name, R.id.age, R.id.place, R.id.description_txt}) {
            // Each required text field shows the same error, read through String.valueOf so that a
            // missing error fails the comparison instead of throwing.
            assertEquals("Este campo es obligatorio", String.valueOf(((EditText) add.findViewById(field)).getError()));
        }
        // Photo, date and time have no text field, so each is flagged by its own toast.
        assertTrue(ShadowToast.showedToast("Agregue una foto"));
        assertTrue(ShadowToast.showedToast("Seleccione la fecha"));
        assertTrue(ShadowToast.showedToast("Seleccione la hora"));
        assertFalse(add.isFinishing());
        // A refused save leaves the form open and its button enabled.
        assertTrue(add.findViewById(R.id.save_btn).isEnabled());
        // The store still holds only its four seeded reports, so nothing was sent.
        assertEquals(4, backend.store().all("desaparecidos").size());
    }
}
