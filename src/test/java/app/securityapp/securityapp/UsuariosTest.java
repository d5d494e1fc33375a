/*
 * Robolectric tests drive the app's users ("access") module against a local backend that is
 * started fresh for each test. They check both the screens and the backend's stored JSON. Each
 * test signs in as Ana, opens the module from the modules grid, and waits with Waits.until for the
 * users list to load. It then acts on rows, dialogs or menu items and compares the outcome with
 * the "s-cs" subscription and the "users" collection in the store. The member and permission
 * helpers read that subscription straight from the store, so assertions see what the server kept.
 * Tests that need a slow server hold AsyncTasks with Waits.holdTasks and release them later.
 */
package app.securityapp.securityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.usuarios.AddPersonaActivity;
import app.securityapp.securityapp.usuarios.UsuariosActivity;
import app.securityapp.securityapp.usuarios.ViewUserActivity;
import backend.Backend;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.scottyab.aescrypt.AESCrypt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsuariosTest {
    /**
     * Set in startBackend and stopped in stopBackend, so store changes made in one test never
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

    /** Ana opens her house's "access" module. */
    private static UsuariosActivity usuarios() {
        // Ana signs in and lands on her modules grid; the access module is then found among the
        // grid's cells.
        ModulesActivity modules = SuscriptionsTest.modules("ana", "ana123", 0, 0, 3);
        GridView grid = modules.findViewById(R.id.grid_view);
        // The cell's position comes from its module id in moduleIds, not a fixed index, so a
        // different module order still opens the access module; clicking the built cell starts
        // UsuariosActivity.
        grid.getAdapter().getView(SuscriptionsTest.moduleIds(modules).indexOf("access"), null, grid).performClick();
        return Host.next(UsuariosActivity.class);
    }

    /** The rows of the users list once it shows that many users. */
    private static List<View> rows(UsuariosActivity screen, int count) {
        ListView list = screen.findViewById(R.id.list_users);
        // The wait needs the adapter, the expected count and a visible list together, so it does
        // not read rows from a list that is still loading or holds a different number of users.
        Waits.until(count + " users", () -> list.getAdapter() != null && list.getAdapter().getCount() == count
                && list.getVisibility() == View.VISIBLE);
        List<View> rows = new ArrayList<>();
        // Rows are built from the adapter after the wait, so calling rows again after a change (a
        // lock, a new code) reads the updated data rather than stale views.
        for (int i = 0; i < count; i++) rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The subscription's entry for that user in the backend, or null. */
    private JsonObject member(String usuarioId) {
        // Walks the "usuarios" array of subscription "s-cs"; a null result means the user has lost
        // access, which the removal test relies on.
        for (JsonElement entry : backend.store().find("suscriptions", "s-cs").getAsJsonArray("usuarios")) {
            if (entry.getAsJsonObject().get("usuario_id").getAsString().equals(usuarioId)) return entry.getAsJsonObject();
        }
        return null;
    }

    private JsonObject permission(String usuarioId, String module) {
        // Calls member without a null check, so it is only for users still in the subscription; it
        // returns null when no entry has that module.
        for (JsonElement entry : member(usuarioId).getAsJsonArray("permissions")) {
            if (entry.getAsJsonObject().get("module").getAsString().equals(module)) return entry.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void theUsersWithAccessAreListedAndOneIsViewed() {
        List<View> rows = rows(usuarios(), 3);
        // The list shows full names in upper case, and Luis's code appears zero-padded as "001".
        assertEquals("LUIS MORA", text(rows.get(0), R.id.value));
        assertEquals("001", text(rows.get(0), R.id.code));
        assertEquals("MARIA LOPEZ", text(rows.get(1), R.id.value));
        assertEquals("PEDRO VERA", text(rows.get(2), R.id.value));

        // The click goes on the name view rather than the whole row, and opens the user's details
        // screen.
        rows.get(0).findViewById(R.id.value).performClick();
        ViewUserActivity user = Host.next(ViewUserActivity.class);
        assertEquals("1713175071", ((TextView) user.findViewById(R.id.cedula)).getText().toString());
        assertEquals("luis", ((TextView) user.findViewById(R.id.username)).getText().toString());
        assertEquals("luis@correo.ec", ((TextView) user.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void anAddedUserIsListedAndFindsTheSubscriptionWhenSigningIn() throws Exception {
        UsuariosActivity screen = usuarios();
        rows(screen, 3);
        // The add-person menu item on the users screen opens the sign-up form.
        Shadows.shadowOf(screen).clickMenuItem(R.id.action_add_persona);
        AddPersonaActivity form = Host.next(AddPersonaActivity.class);
        ((EditText) form.findViewById(R.id.signup_cedula)).setText("0912345675");
        // a foreigner: the passport is sent, not the hidden cedula
        AccountTest.choose(form, R.id.nacionalidad_btn, 1);
        ((EditText) form.findViewById(R.id.signup_passport)).setText("CO4455667");
        ((EditText) form.findViewById(R.id.singup_nombres)).setText("ROSA");
        ((EditText) form.findViewById(R.id.signup_apellidos)).setText("VEGA");
        ((EditText) form.findViewById(R.id.singup_phone)).setText("593991112233");
        ((EditText) form.findViewById(R.id.singup_email)).setText("rosa@correo.ec");
        ((EditText) form.findViewById(R.id.singup_username)).setText("rosa");
        ((EditText) form.findViewById(R.id.singup_password)).setText("rosa123");
        ((EditText) form.findViewById(R.id.singup_confirm_password)).setText("rosa123");
        // The province and city are picked through their own list screens, which AccountTest.pick
        // completes.
        form.findViewById(R.id.provincia_btn).performClick();
        AccountTest.pick(ProvinciaActivity.class, R.id.list_provincias, R.id.provincia_name, "Pichincha");
        form.findViewById(R.id.city_btn).performClick();
        AccountTest.pick(CityActivity.class, R.id.list_cities, R.id.city_name, "Quito");
        // Picking Guayas after Quito leaves a city that is not in the new province.
        form.findViewById(R.id.provincia_btn).performClick();
        AccountTest.pick(ProvinciaActivity.class, R.id.list_provincias, R.id.provincia_name, "Guayas");
        // Quito doesn't lie in Guayas: the city is asked for again
        form.findViewById(R.id.singup_btn).performClick();
        // Submitting in that state is refused with the select_city_first toast, and the form stays
        // open.
        assertEquals(form.getString(R.string.select_city_first), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.city_btn).performClick();
        AccountTest.pick(CityActivity.class, R.id.list_cities, R.id.city_name, "Guayaquil");
        form.findViewById(R.id.singup_btn).performClick();

        // The form finishing means the create request has returned.
        Waits.until("the new user", form::isFinishing);
        assertEquals("Usuario creado correctamente", ShadowToast.getTextOfLatestToast());
        assertEquals("ROSA VEGA", text(rows(screen, 4).get(3), R.id.value));
        JsonObject rosa = backend.store().where("users", "username", "rosa").get(0);
        // The stored password is the AESCrypt encryption of the plain password with the app's salt
        // string, so the test recomputes it instead of comparing plain text.
        assertEquals(AESCrypt.encrypt(form.getString(R.string.salt), "rosa123"), rosa.get("password").getAsString());
        // The last city picked, Guayaquil, must be the one stored, as ci3, not the earlier Quito.
        assertEquals("ci3", rosa.get("city_id").getAsString());
        // For a foreigner the cedula field in the store holds the passport number.
        assertEquals("CO4455667", rosa.get("cedula").getAsString());

        // Signing in as the new user reaches the subscription with all six modules.
        assertEquals(Arrays.asList("notify", "video", "location", "chat", "reminder", "access"),
                SuscriptionsTest.moduleIds(SuscriptionsTest.modules("rosa", "rosa123", 0, 0, 1)));
    }

    @Test
    public void aUserIsLockedAndGivenACodeOfAtMost999() {
        UsuariosActivity screen = usuarios();
        // Row 0 is Luis, whose subscription entry has usuario_id "u2".
        rows(screen, 3).get(0).findViewById(R.id.isLock).performClick();
        // the store changes before the answer reaches the screen: wait for the screen's toast
        Waits.until("the lock", () -> "Usuario bloqueado exitosamente".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(member("u2").get("is_lock").getAsBoolean());
        // The rows are rebuilt after the lock so the icon reflects the new state.
        ImageView lock = rows(screen, 3).get(0).findViewById(R.id.isLock);
        // getCreatedFromResId tells which drawable the lock icon was set from, here the blocked
        // one.
        assertEquals(R.drawable.ic_block_black_48dp, Shadows.shadowOf(lock.getDrawable()).getCreatedFromResId());

        rows(screen, 3).get(0).findViewById(R.id.code).performClick();
        // The code editor is a DialogFragment tagged "Cambiar código", added asynchronously, hence
        // the wait.
        Waits.until("the code dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("Cambiar código") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Cambiar código");
        EditText code = dialog.getView().findViewById(R.id.code);
        // The field starts with the current padded code.
        assertEquals("001", code.getText().toString());
        // 1000 is over the 999 maximum, so the click only sets an error on the field.
        code.setText("1000");
        dialog.getView().findViewById(R.id.code_update).performClick();
        assertEquals(screen.getString(R.string.error_999_max), String.valueOf(code.getError()));
        // The store still holds "001", showing nothing was sent.
        assertEquals("001", member("u2").get("code").getAsString());

        code.setText("7");
        dialog.getView().findViewById(R.id.code_update).performClick();
        // "7" is stored padded to three digits, as "007".
        Waits.until("the new code", () -> member("u2").get("code").getAsString().equals("007"));
        Waits.until("the list with the new code", () -> text(rows(screen, 3).get(0), R.id.code).equals("007"));
    }

    @Test
    public void aCodeSavedAsItsDialogIsCancelledIsListedAndTheUsersLeftWhileLoadingAreNoCrash() {
        UsuariosActivity screen = usuarios();
        rows(screen, 3).get(0).findViewById(R.id.code).performClick();
        Waits.until("the code dialog", () -> screen.getSupportFragmentManager().findFragmentByTag("Cambiar código") != null);
        DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Cambiar código");
        ((EditText) dialog.getView().findViewById(R.id.code)).setText("42");
        // the server is slow, and the dialog is cancelled before the answer comes: the code is saved all the same
        List<Runnable> saving = Waits.holdTasks();
        // With tasks held, the save request is queued but not run before the dialog is cancelled.
        dialog.getView().findViewById(R.id.code_update).performClick();
        dialog.getView().findViewById(R.id.code_cancel).performClick();
        // The fragment's activity becoming null means the dialog is detached.
        Waits.until("the dialog gone", () -> dialog.getActivity() == null);
        // Releasing runs the held save, whose answer reaches a screen whose dialog is already
        // gone.
        Waits.release(saving);
        // "42" comes back padded as "042", and the list still refreshes.
        Waits.until("the list with the new code", () -> text(rows(screen, 3).get(0), R.id.code).equals("042"));
        assertEquals("Código actualizado exitosamente", ShadowToast.getTextOfLatestToast());

        // the users are left before they come
        ModulesActivity modules = SuscriptionsTest.modules("ana", "ana123", 0, 0, 3);
        GridView grid = modules.findViewById(R.id.grid_view);
        // Holding tasks here keeps the users list's loading request from finishing before the
        // screen is left.
        List<Runnable> loading = Waits.holdTasks();
        grid.getAdapter().getView(SuscriptionsTest.moduleIds(modules).indexOf("access"), null, grid).performClick();
        // The users screen is opened and then left at once.
        Host.leave(Host.next(UsuariosActivity.class));
        Waits.release(loading);
        // Idling the main looper delivers the late answers to the left screen; the test passes if
        // nothing throws.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPermissionAndARoleChangedAreWhatTheUserThenGets() {
        UsuariosActivity screen = usuarios();
        // The permissions icon of row 0 opens Luis's per-module permissions.
        rows(screen, 3).get(0).findViewById(R.id.permissions).performClick();
        PermissionsActivity permissions = Host.next(PermissionsActivity.class);
        ListView list = permissions.findViewById(R.id.list_permissions);
        List<String> modules = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            modules.add(text(list.getAdapter().getView(i, null, list), R.id.module));
        }
        // Five modules are listed for Luis, with no reminder entry.
        assertEquals(Arrays.asList("Notificaciones", "Video vigilancia", "Ubicación", "Chat", "Accesos"), modules);

        // Position 2 is Ubicación, the location module; its allow toggle flips the stored value.
        list.getAdapter().getView(2, null, list).findViewById(R.id.allow).performClick();
        Waits.until("the permission", () -> !permission("u2", "location").get("allow").getAsBoolean());
        // the row drawn again sends the other state each time
        list.getAdapter().getView(2, null, list).findViewById(R.id.allow).performClick();
        Waits.until("the permission back", () -> permission("u2", "location").get("allow").getAsBoolean());
        list.getAdapter().getView(2, null, list).findViewById(R.id.allow).performClick();
        Waits.until("the permission again", () -> !permission("u2", "location").get("allow").getAsBoolean());

        // video has roles: Técnico is the third of R.array.roles
        list.getAdapter().getView(1, null, list).findViewById(R.id.module).performClick();
        MaterialDialog roles = (MaterialDialog) ShadowDialog.getLatestDialog();
        RadioGroup group = roles.findViewById(R.id.rolesGroup);
        // Radio ids follow the roles' order, so id 1 is checked for the current role and id 3
        // picks Técnico.
        assertEquals(1, group.getCheckedRadioButtonId());
        group.check(3);
        // button1 is the dialog's positive button, which sends the chosen role.
        roles.findViewById(android.R.id.button1).performClick();
        Waits.until("the role", () -> permission("u2", "video").get("rol").getAsString().equals("tecnico"));
        // Changing video's role leaves the notify role as it was.
        assertEquals("superadmin", permission("u2", "notify").get("rol").getAsString());
        // The application's currentUser permission list is read too; index 1 is video and index 0
        // notify.
        List<Permission> local = ((CSEDnet) permissions.getApplication()).currentUser.getPermissions();
        Waits.until("the role kept", () -> local.get(1).getRol().equals("tecnico"));
        assertEquals("superadmin", local.get(0).getRol());

        // Signing in as Luis shows what the changes mean to him: location is missing since it was
        // disallowed, and video carries the tecnico role.
        ModulesActivity luis = SuscriptionsTest.modules("luis", "luis123", 0, 0, 1);
        assertEquals(Arrays.asList("notify", "video", "chat", "access"), SuscriptionsTest.moduleIds(luis));
        assertEquals("tecnico", ((CSEDnet) luis.getApplication()).currentSuscription.getPermissions().get(1).getRol());
    }

    @Test
    public void aLongPressRemovesAUsersAccess() {
        UsuariosActivity screen = usuarios();
        // Row 1 is Maria (u3); a long click returns true when handled and opens a confirm dialog.
        assertTrue(rows(screen, 3).get(1).performLongClick());
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The removal is complete once u3 has no entry in the subscription.
        Waits.until("the removal", () -> member("u3") == null);
        // Two rows remain, with Luis still first.
        assertEquals("LUIS MORA", text(rows(screen, 2).get(0), R.id.value));
        // only the access goes: the account stays
        assertFalse(backend.store().where("users", "username", "maria").isEmpty());
    }
}
