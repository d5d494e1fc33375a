/*
 * Robolectric tests of the subscription flow: the home's service list, the cards in
 * SuscriptionsActivity, the edit dialog and the module grid each card opens. The helpers chain the
 * steps. suscriptions signs in and taps a service, card waits for a given number of cards and
 * returns the view at one position, and modules taps that card and returns the ModulesActivity.
 * Many tests change a subscription in backend.store() before or during the flow and then check the
 * screen's reaction, such as toasts, the empty banner, or status changes written back to the
 * store.
 */
package app.securityapp.securityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.dummy.DummyContent;
import app.securityapp.securityapp.location.LocationActivity;
import app.securityapp.securityapp.notify.NotifyActivity;
import app.securityapp.securityapp.reminder.ReminderActivity;
import app.securityapp.securityapp.usuarios.UsuariosActivity;
import app.securityapp.securityapp.video.VideoDevicesActivity;
import backend.Backend;

import com.google.gson.JsonObject;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuscriptionsTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Signs in and opens the subscriptions of the service at that place of the home list. */
    private static SuscriptionsActivity suscriptions(String username, String password, int service) {
        MainActivity main = Host.signIn(username, password);
        ListView services = main.findViewById(R.id.list_services);
        // Waiting for all seven services keeps the service index valid for getView.
        Waits.until("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        services.getAdapter().getView(service, null, services).performClick();
        return Host.next(SuscriptionsActivity.class);
    }

    /**
     * Waits for exactly count cards, then scrolls so that the position gets a view holder, since
     * the RecyclerView binds only laid-out rows. A wrong count keeps the first wait from ever
     * passing.
     */
    private static View card(SuscriptionsActivity activity, int position, int count) {
        RecyclerView list = activity.findViewById(R.id.reciclador);
        Waits.until("the subscriptions", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        list.scrollToPosition(position);
        Waits.until("the card", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the DummyItem ids in grid order, e.g. the seven modules of the first house
     * subscription.
     */
    static List<String> moduleIds(ModulesActivity modules) {
        GridView grid = modules.findViewById(R.id.grid_view);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((DummyContent.DummyItem) grid.getAdapter().getItem(i)).getId());
        }
        return ids;
    }

    /**
     * Sign-in, service tap and card tap in one call. For example, modules(u, p, 0, 0, 3) opens the
     * first of three cards of service 0.
     */
    static ModulesActivity modules(String username, String password, int service, int position, int count) {
        card(suscriptions(username, password, service), position, count).performClick();
        return Host.next(ModulesActivity.class);
    }

    private String status(String suscription) {
        // Reads the status of one stored subscription by id, such as "ACTIVADO" or "DESACTIVADO".
        return backend.store().find("suscriptions", suscription).get("status").getAsString();
    }

    @Test
    public void theHomeOpensAServicesSubscriptionsAndAnEditedOneIsStored() {
        SuscriptionsActivity activity = suscriptions("ana", "ana123", 0);
        assertEquals("Casa Segura", activity.getTitle().toString());
        // Service 0 shows three cards for this account, and the first one is described as "Mi
        // casa".
        View first = card(activity, 0, 3);
        assertEquals("Mi casa", ((TextView) first.findViewById(R.id.descripcion)).getText().toString());

        // The edit form starts filled with the card's current description.
        View form = editDialog(activity, first).getView();
        assertEquals("Mi casa", ((EditText) form.findViewById(R.id.place_txt)).getText().toString());
        ((EditText) form.findViewById(R.id.place_txt)).setText("Casa de mamá");
        ((EditText) form.findViewById(R.id.address_txt)).setText("Calle Larga 7");
        form.findViewById(R.id.modal_save).performClick();

        // The save is checked twice: once on the refreshed first card and once in the stored s-cs
        // row.
        waitForPlace(activity, "Casa de mamá");
        JsonObject stored = backend.store().find("suscriptions", "s-cs");
        assertEquals("Casa de mamá", stored.get("description").getAsString());
        assertEquals("Calle Larga 7", stored.get("address").getAsString());
    }

    private static DialogFragment editDialog(SuscriptionsActivity activity, View card) {
        // A long click opens the edit form as a DialogFragment tagged edit_suscription, which is
        // looked up once the fragment manager has it.
        card.performLongClick();
        Waits.until("the edit dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("edit_suscription") != null);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_suscription");
    }

    private static void waitForPlace(SuscriptionsActivity activity, String place) {
        // Waits for row 0's description to show the given place, i.e. for the list to reload after
        // a save.
        RecyclerView list = activity.findViewById(R.id.reciclador);
        Waits.until("the list with the new place", () -> list.findViewHolderForAdapterPosition(0) != null
                && place.equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.descripcion)).getText().toString()));
    }

    @Test
    public void anEditSavedAsItsDialogIsCancelledIsStoredAndShown() {
        SuscriptionsActivity activity = suscriptions("ana", "ana123", 0);
        DialogFragment dialog = editDialog(activity, card(activity, 0, 3));
        ((EditText) dialog.getView().findViewById(R.id.place_txt)).setText("Casa de papá");
        // The save is clicked and the dialog cancelled while the tasks in held are kept back.
        // Idling finishes the cancel first, and the release then lets them run. The edit must
        // still be stored and shown after its dialog is gone.
        List<Runnable> held = Waits.holdTasks();
        dialog.getView().findViewById(R.id.modal_save).performClick();
        dialog.getDialog().cancel();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Waits.release(held);
        waitForPlace(activity, "Casa de papá");
        assertEquals("Casa de papá", backend.store().find("suscriptions", "s-cs").get("description").getAsString());
    }

    @Test
    public void aSubscriptionOpensItsModulesAndEachModuleOpensItsScreen() {
        ModulesActivity modules = modules("ana", "ana123", 0, 0, 3);
        assertEquals("Mi casa", modules.getTitle().toString());
        // The grid order matches screens position by position, so tapping index i must open
        // screens.get(i).
        assertEquals(Arrays.asList("notify", "video", "location", "chat", "reminder", "access", "cobertura"), moduleIds(modules));

        List<Class<? extends Activity>> screens = Arrays.asList(NotifyActivity.class, VideoDevicesActivity.class,
                LocationActivity.class, ChatActivity.class, ReminderActivity.class, UsuariosActivity.class, CoberturaActivity.class);
        GridView grid = modules.findViewById(R.id.grid_view);
        for (int i = 0; i < screens.size(); i++) {
            grid.getAdapter().getView(i, null, grid).performClick();
            // Each tap starts the next screen on top of ModulesActivity, so the same grid stays
            // usable for the next tap.
            Host.next(screens.get(i));
        }
    }

    /**
     * Each modules call below starts a new sign-in. The expected lists show that the modules
     * depend on the service code, or on a user's permissions when that user was given access.
     */
    @Test
    public void theModulesFollowTheServiceCodeUnlessTheUserHasPermissions() {
        // the client of a network subscription, no permissions: by the service code
        assertEquals(Arrays.asList("network", "chat", "access"), moduleIds(modules("ana", "ana123", 5, 0, 1)));
        // the community cameras have no chat
        assertEquals(Arrays.asList("cameras", "access"), moduleIds(modules("ana", "ana123", 2, 0, 1)));
        // a user given access to the house: the modules of the permissions, in their order
        assertEquals(Arrays.asList("notify", "video", "location", "chat", "access"), moduleIds(modules("luis", "luis123", 0, 0, 1)));
    }

    @Test
    public void anEmptyListShowsTheBannerAndARefreshWithSubscriptionsHidesIt() {
        // Giving s-ls another client (u9) leaves service 1 with no subscriptions for this account,
        // so the screen shows the banner and hides the list.
        backend.store().find("suscriptions", "s-ls").addProperty("client_id", "u9");
        SuscriptionsActivity local = suscriptions("ana", "ana123", 1);
        View banner = local.findViewById(R.id.banner);
        Waits.until("the banner", () -> banner.getVisibility() == View.VISIBLE);
        // the list's fade-in ends after the banner is shown
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, local.findViewById(R.id.reciclador).getVisibility());

        // With the client restored, a refresh loads one card and hides the banner again.
        backend.store().find("suscriptions", "s-ls").addProperty("client_id", "u1");
        Shadows.shadowOf(local).clickMenuItem(R.id.action_refresh);
        card(local, 0, 1);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void aRequestedSuspendedOrLockedSubscriptionOpensNothing() {
        SuscriptionsActivity house = suscriptions("ana", "ana123", 0);
        // Card 1 of the house service is suspended, and tapping it only shows the suspension
        // toast.
        card(house, 1, 3).performClick();
        assertEquals("Su suscripción se encuentra suspendida", ShadowToast.getTextOfLatestToast());
        house.finish();

        // The second entry of s-cs's usuarios array is locked before its user signs in. That user
        // sees one card, and tapping it is refused with "ACCESO DENEGADO".
        JsonObject maria = backend.store().find("suscriptions", "s-cs").getAsJsonArray("usuarios").get(1).getAsJsonObject();
        maria.addProperty("is_lock", true);
        card(suscriptions("maria", "maria123", 0), 0, 1).performClick();
        assertEquals("ACCESO DENEGADO", ShadowToast.getTextOfLatestToast());

        // A subscription still in "SOLICITADO" status is refused as unprocessed, and the null
        // shows that no activity was started after any of these taps.
        backend.store().find("suscriptions", "s-ls").addProperty("status", "SOLICITADO");
        card(suscriptions("ana", "ana123", 1), 0, 1).performClick();
        assertEquals("Su solicitud aún no ha sido procesada", ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void openingTheModulesActivatesOnlyASubscriptionNeitherActiveNorDeactivated() {
        // Opens card 2 of the house service (s-cs3) and then the single card of service 6 (s-btn).
        // Afterwards s-btn must be "ACTIVADO" while s-cs3 keeps "DESACTIVADO".
        modules("ana", "ana123", 0, 2, 3);
        modules("ana", "ana123", 6, 0, 1);
        // AsyncTasks run one after the other: once the second screen's change is stored, a change
        // from the first would have been too
        Waits.until("the status change", () -> status("s-btn").equals("ACTIVADO"));
        assertEquals("DESACTIVADO", status("s-cs3"));
    }
}
