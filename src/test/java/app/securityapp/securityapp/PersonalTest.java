/*
 * Robolectric tests that drive the personal screens through their real views while a backend
 * started by Host answers their requests: emergency phone contacts, the quick-access link, partner
 * apps, the housing plan form and the alert sounds. Each test signs in, follows menu items to a
 * screen that Host.next picks up, acts on its widgets, and then checks both what the screen shows
 * and what reached backend.store(). The backend is started before each test and stopped after it.
 * Waits.until polls because the screens load and save their data asynchronously, so results appear
 * only after a later looper turn.
 */
package app.securityapp.securityapp;

import static app.securityapp.securityapp.HomeSecurityTest.text;
import static app.securityapp.securityapp.HomeSecurityTest.waitForRows;
import static app.securityapp.securityapp.ModuleScreens.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import app.securityapp.securityapp.demo.DemoActivity;
import app.securityapp.securityapp.phones.AddPhoneActivity;
import app.securityapp.securityapp.phones.EmergencyPhonesActivity;
import app.securityapp.securityapp.plan_trabajo.PlanCasaActivity;
import backend.Backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    /**
     * Set by startBackend for the current test; phones() and the assertions read its store to
     * check what the screens sent.
     */
    private Backend backend;

    /**
     * Runs before every test so that Host.signIn and the screens it opens have a server to answer
     * them.
     */
    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    /**
     * Runs after every test, pairing each Host.start with a stop.
     */
    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Polls because these toasts appear only after a server reply. String.valueOf turns a missing
     * toast (null) into "null", so the comparison simply fails until the toast arrives instead of
     * throwing.
     */
    private static void waitForToast(String text) {
        Waits.until("the toast " + text, () -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * Rows of the phones collection whose user_id is u1, the user the ana sign-in acts for (the
     * apps test below finds u1 on what that account sends).
     */
    private List<JsonObject> phones() {
        return backend.store().where("phones", "user_id", "u1");
    }

    @Test
    public void aPhoneIsAddedCalledAndDeletedWithinTheLimit() {
        HomeSecurityTest.menu(Host.signIn("ana", "ana123"), R.id.action_emergency_phones);
        EmergencyPhonesActivity phones = Host.next(EmergencyPhonesActivity.class);
        ListView list = phones.findViewById(R.id.list_phones);
        waitForRows(list, 2);
        // Row 0 is not one of u1's stored phones: after the delete below, the list still shows two
        // rows while phones() holds only one.
        assertEquals("ECU 911", text(row(list, 0), R.id.value));
        assertEquals("MAMA", text(row(list, 1), R.id.value));

        HomeSecurityTest.menu(phones, R.id.action_add);
        AddPhoneActivity add = Host.next(AddPhoneActivity.class);
        ((EditText) add.findViewById(R.id.value)).setText("papá");
        ((EditText) add.findViewById(R.id.phone)).setText("0998887766");
        // The typed values come back changed in the store: the name upper-cased ("papá" becomes
        // "PAPÁ") and the leading 0 of the number replaced by 593 ("0998887766" becomes
        // "593998887766").
        add.findViewById(R.id.add).performClick();
        // A third row appears only once the add screen has saved and the phone list has loaded
        // again.
        waitForRows(list, 3);
        assertTrue(add.isFinishing());
        // Index 1 is the new contact, stored after the existing one and typed "extra".
        assertEquals("PAPÁ", phones().get(1).get("name").getAsString());
        assertEquals("593998887766", phones().get(1).get("value").getAsString());
        assertEquals("extra", phones().get(1).get("tipo").getAsString());

        // three contacts is the free profile's limit
        HomeSecurityTest.menu(phones, R.id.action_add);
        // The toast is checked right after the menu tap, and the null below shows the add screen
        // was not opened at all.
        assertEquals("Ya alcanzó el límite de contactos que puede registrar", ShadowToast.getTextOfLatestToast());
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        assertNull(app.getNextStartedActivity());

        // With CALL_PHONE granted, the tap goes straight to a call; the next test covers a tap
        // without it.
        app.grantPermissions(Manifest.permission.CALL_PHONE);
        row(list, 2).performClick();
        Intent call = Shadows.shadowOf(phones).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call dials the stored 593 form, not the number as it was typed.
        assertEquals("tel:593998887766", call.getDataString());

        // The long click asks for confirmation in an AlertDialog; its positive button deletes the
        // MAMA row.
        row(list, 1).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Two rows again, with PAPÁ moved up to row 1, and one stored phone left.
        waitForRows(list, 2);
        assertEquals("PAPÁ", text(row(list, 1), R.id.value));
        assertEquals(1, phones().size());
        // Back under the limit, the add action opens AddPhoneActivity again instead of the limit
        // toast.
        HomeSecurityTest.menu(phones, R.id.action_add);
        Host.next(AddPhoneActivity.class);
    }

    @Test
    public void aShortNumberIsRefusedAndATapWithoutThePermissionOnlyAsksForIt() {
        HomeSecurityTest.menu(Host.signIn("ana", "ana123"), R.id.action_emergency_phones);
        EmergencyPhonesActivity phones = Host.next(EmergencyPhonesActivity.class);
        ListView list = phones.findViewById(R.id.list_phones);
        waitForRows(list, 2);

        // Without CALL_PHONE, the tap requests the permission. Robolectric records that request as
        // a started activity with the REQUEST_PERMISSIONS action, and the following null shows
        // that no call intent was started after it.
        row(list, 0).performClick();
        assertEquals(Manifest.permission.CALL_PHONE,
                Shadows.shadowOf(phones).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Shadows.shadowOf(phones).getNextStartedActivity().getAction());
        assertNull(Shadows.shadowOf(phones).getNextStartedActivity());

        HomeSecurityTest.menu(phones, R.id.action_add);
        AddPhoneActivity add = Host.next(AddPhoneActivity.class);
        ((EditText) add.findViewById(R.id.value)).setText("vecino");
        ((EditText) add.findViewById(R.id.phone)).setText("2345678");
        // "2345678" has seven digits. The phone field gets the phone_not_valid error, and the
        // store still holds only u1's one phone.
        add.findViewById(R.id.add).performClick();
        assertEquals(add.getString(R.string.phone_not_valid), String.valueOf(((EditText) add.findViewById(R.id.phone)).getError()));
        assertEquals(1, phones().size());
    }

    /**
     * For each row, true when its default_link image was made from the checked radio drawable. For
     * example, [false, true, false, false] means the link in row 1 is the current one.
     */
    private static List<Boolean> checkedLinks(ListView list) {
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            checked.add(Shadows.shadowOf(((ImageView) row(list, i).findViewById(R.id.default_link)).getDrawable())
                    .getCreatedFromResId() == R.drawable.ic_radio_button_checked_white_24dp);
        }
        return checked;
    }

    @Test
    public void aQuickAccessLinkIsSetShownAsCurrentAndRemoved() {
        ModulesActivity modules = HomeSecurityTest.house(0);
        HomeSecurityTest.menu(modules, R.id.action_my_link);
        MyLinkActivity links = Host.next(MyLinkActivity.class);
        ListView list = links.findViewById(R.id.list_links);
        waitForRows(list, 4);
        assertEquals("Chat", text(row(list, 3), R.id.link_name));
        // Before any change, the link in row 1 is current and row 3 is Chat.
        assertEquals(List.of(false, true, false, false), checkedLinks(list));

        row(list, 3).findViewById(R.id.default_link).performClick();
        // The wait requires the list to be visible again as well as row 3 checked, so it does not
        // pass on a list that is still being reloaded.
        Waits.until("the new link", () -> list.getVisibility() == View.VISIBLE && checkedLinks(list).get(3));
        // The choice overwrites the value of the existing mylinks row ml1 rather than adding a
        // row.
        assertEquals("chat", backend.store().find("mylinks", "ml1").get("value").getAsString());

        // Reopening the screen shows that the choice is read back from the store: row 3 is checked
        // on a new MyLinkActivity.
        links.finish();
        HomeSecurityTest.menu(modules, R.id.action_my_link);
        MyLinkActivity again = Host.next(MyLinkActivity.class);
        ListView shown = again.findViewById(R.id.list_links);
        waitForRows(shown, 4);
        assertEquals(List.of(false, false, false, true), checkedLinks(shown));

        // the current one tapped again is removed
        row(shown, 3).findViewById(R.id.default_link).performClick();
        Waits.until("no link", () -> shown.getVisibility() == View.VISIBLE && !checkedLinks(shown).contains(true));
        // Tapping the current link again deletes the mylinks row instead of storing another
        // choice.
        assertTrue(backend.store().all("mylinks").size() == 0);
    }

    @Test
    public void aLinkWithoutAValueIsListedAndARefusedChoiceKeepsTheCurrentOne() {
        // A links row with a name and no value adds a fifth row to the list.
        JsonObject soon = new JsonObject();
        soon.addProperty("name", "Próximamente");
        backend.store().insert("links", soon);
        HomeSecurityTest.menu(HomeSecurityTest.house(0), R.id.action_my_link);
        ListView list = Host.next(MyLinkActivity.class).findViewById(R.id.list_links);
        waitForRows(list, 5);
        assertEquals(List.of(false, true, false, false, false), checkedLinks(list));

        // Choosing that row brings the server's "Falta el campo value" toast, and the checked row
        // stays row 1.
        row(list, 4).findViewById(R.id.default_link).performClick();
        waitForToast("Falta el campo value");
        assertEquals(List.of(false, true, false, false, false), checkedLinks(list));
    }

    @Test
    public void aPartnerAppOpensItsPageAndAnAppIsProposedOnceAgreed() {
        HomeSecurityTest.menu(Host.signIn("ana", "ana123"), R.id.action_apps);
        AppsActivity apps = Host.next(AppsActivity.class);
        GridView grid = apps.findViewById(R.id.grid_view);
        // The adapter's views are built directly from the grid, so no layout pass is needed to
        // read or click them.
        assertEquals("1+", text(grid.getAdapter().getView(0, null, grid), R.id.name));
        // not installed here: its store page opens
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("market://details?id=ec.unomas.app", Shadows.shadowOf(apps).getNextStartedActivity().getDataString());

        // The add action shows a dialog with a name field, an agree checkbox and a positive
        // button.
        HomeSecurityTest.menu(apps, R.id.action_add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.name)).setText("com.vecinos.alerta");
        dialog.findViewById(android.R.id.button1).performClick();
        // Without the checkbox ticked, the positive button only shows the should_agree toast and
        // the dialog stays open.
        assertEquals(apps.getString(R.string.should_agree), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.agree)).setChecked(true);
        // Once the box is ticked, the proposal is sent: the "sended" toast, a closed dialog, and
        // an apps row with the typed package and user_id u1.
        dialog.findViewById(android.R.id.button1).performClick();
        waitForToast(apps.getString(R.string.sended));
        assertTrue(!dialog.isShowing());
        JsonObject proposed = backend.store().all("apps").get(0).getAsJsonObject();
        assertEquals("com.vecinos.alerta", proposed.get("name").getAsString());
        assertEquals("u1", proposed.get("user_id").getAsString());
    }

    @Test
    public void aHousingPlanWithASpouseAndAMemberFoundInTheRegistryIsSent() {
        HomeSecurityTest.menu(Host.signIn("luis", "luis123"), R.id.action_plan_casa);
        PlanCasaActivity plan = Host.next(PlanCasaActivity.class);
        // This account is offered the spouse section, which must be visible before its fields are
        // filled.
        assertEquals(View.VISIBLE, plan.findViewById(R.id.conyuge_wrapper).getVisibility());

        ((EditText) plan.findViewById(R.id.conyuge_cedula)).setText("1712345674");
        ((EditText) plan.findViewById(R.id.conyuge_telefono)).setText("0991234567");
        // Verification looks up the cédula. The spouse list gets an adapter only when the answer
        // arrives, showing the registry's full name next to the phone that was typed.
        plan.findViewById(R.id.verify_conyuge).performClick();
        ListView spouse = plan.findViewById(R.id.list_conyuge);
        Waits.until("the spouse", () -> spouse.getAdapter() != null);
        assertEquals("ROSA ELENA PAZ", text(row(spouse, 0), R.id.fullname));
        assertEquals("0991234567", text(row(spouse, 0), R.id.telefono));

        ((EditText) plan.findViewById(R.id.family_cedula)).setText("1750123458");
        // A member found in the registry adds a row, and the header counts it as (1).
        plan.findViewById(R.id.add_family_member).performClick();
        ListView family = plan.findViewById(R.id.family_members);
        Waits.until("the member", () -> family.getAdapter() != null);
        assertEquals("DATOS DE LOS MIEMBROS DEL HOGAR (1)", text(plan.getWindow().getDecorView(), R.id.datos_del_miembro_del_hogar_txt));

        ((EditText) plan.findViewById(R.id.family_cedula)).setText("1799999999");
        plan.findViewById(R.id.add_family_member).performClick();
        // A cédula unknown to the registry brings this toast and adds no row, so the family list
        // keeps one entry.
        waitForToast("No se encontró la cédula 1799999999 en el registro civil");
        assertEquals(1, family.getAdapter().getCount());

        plan.findViewById(R.id.zona_btn).performClick();
        // The zone button opens a list dialog; item 1 is stored as "RURAL".
        ListView zonas = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        Shadows.shadowOf(zonas).performItemClick(1);
        ((EditText) plan.findViewById(R.id.ocupacion)).setText("Albañil");
        ((EditText) plan.findViewById(R.id.canton_parroquia)).setText("Quito, Calderón");
        ((EditText) plan.findViewById(R.id.resinto)).setText("Carapungo");
        ((EditText) plan.findViewById(R.id.postulante)).setText("500");
        // Saving sends a single plan_casas row for u2, with the spouse nested under "conyuge"
        // (cedula, phone) and the members in the "family" array. It then shows "Guardado!" and
        // finishes the screen.
        plan.findViewById(R.id.save_btn).performClick();
        waitForToast("Guardado!");
        assertTrue(plan.isFinishing());
        JsonObject sent = backend.store().all("plan_casas").get(0).getAsJsonObject();
        assertEquals("u2", sent.get("user_id").getAsString());
        assertEquals("RURAL", sent.get("zona").getAsString());
        assertEquals("Albañil", sent.get("ocupacion").getAsString());
        assertEquals("1712345674", sent.getAsJsonObject("conyuge").get("cedula").getAsString());
        assertEquals("0991234567", sent.getAsJsonObject("conyuge").get("phone").getAsString());
        assertEquals("MATEO MORA PAZ", sent.getAsJsonArray("family").get(0).getAsJsonObject().get("fullname").getAsString());
    }

    @Test
    public void theHousingPlanRefusesTheApplicantsOwnAndTheSpousesCedulaAndAnEmptyForm() {
        HomeSecurityTest.menu(Host.signIn("luis", "luis123"), R.id.action_plan_casa);
        PlanCasaActivity plan = Host.next(PlanCasaActivity.class);
        EditText member = plan.findViewById(R.id.family_cedula);
        // "1713175071" is the applicant's own cédula, which is refused as a household member.
        member.setText("1713175071");
        plan.findViewById(R.id.add_family_member).performClick();
        assertEquals("No puede registrar su propia cédula, ya está como postulante", ShadowToast.getTextOfLatestToast());

        ((EditText) plan.findViewById(R.id.conyuge_cedula)).setText("1712345674");
        plan.findViewById(R.id.verify_conyuge).performClick();
        Waits.until("the spouse", () -> ((ListView) plan.findViewById(R.id.list_conyuge)).getAdapter() != null);
        // The spouse's cédula, once verified, is refused as a member too. The family list never
        // gets an adapter, so it stays null.
        member.setText("1712345674");
        plan.findViewById(R.id.add_family_member).performClick();
        assertEquals("Esta cédula ya está registrada en el cónyuge", ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) plan.findViewById(R.id.family_members)).getAdapter());

        // An empty form stops at the first required field, ocupacion, and nothing reaches
        // plan_casas.
        plan.findViewById(R.id.save_btn).performClick();
        assertEquals(plan.getString(R.string.error_field_required),
                String.valueOf(((EditText) plan.findViewById(R.id.ocupacion)).getError()));
        assertTrue(backend.store().all("plan_casas").size() == 0);
    }

    @Test
    public void anAlertSoundIsPlayedFromTheSoundsScreen() {
        // Every media source reports a 2000 ms duration so that players can be prepared. The
        // create listener collects the shadow of each MediaPlayer made, which lets the test count
        // them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<ShadowMediaPlayer> played = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));

        HomeSecurityTest.menu(Host.signIn("ana", "ana123"), R.id.action_demo);
        DemoActivity sounds = Host.next(DemoActivity.class);
        // The sound list view is waited for, since it may not exist as soon as the screen starts.
        Waits.until("the sounds", () -> sounds.findViewById(R.id.list_sounds) != null);
        ListView list = sounds.findViewById(R.id.list_sounds);
        assertEquals("ROBO EN PROGRESO", text(row(list, 2), R.id.sound_name));

        // One tap creates exactly one player, from the robo_en_progreso raw resource, and leaves
        // it STARTED.
        row(list, 2).performClick();
        assertEquals(1, played.size());
        assertEquals(R.raw.robo_en_progreso, played.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.get(0).getState());
    }
}
