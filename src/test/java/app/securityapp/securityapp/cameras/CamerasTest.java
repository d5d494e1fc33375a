/*
 * Drives the community-cameras screens end to end under Robolectric against a local backend that
 * is started before each test and stopped after it. Each test signs in and walks through the
 * services list, a subscription and the modules menu to the cameras list with the cameras helper.
 * It then acts on the UI and checks both the views and the backend's stored JSON collections
 * (cameras, help_cam). The title and pick helpers read the header of the playing camera and choose
 * a dialog item by its text. The last test instead opens the video recorder from the main menu
 * with a faked back camera.
 */
package app.securityapp.securityapp.cameras;

import static app.securityapp.securityapp.ModuleScreens.dialog;
import static app.securityapp.securityapp.ModuleScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.HomeSecurityTest;
import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.LiveActivity;
import app.securityapp.securityapp.MainActivity;
import app.securityapp.securityapp.ModulesActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.SuscriptionsActivity;
import app.securityapp.securityapp.Waits;
import app.securityapp.securityapp.record.CameraActivity;
import backend.Backend;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import veg.mediaplayer.sdk.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CamerasTest {
    /**
     * Backend handle used by setup, by the tests' store lookups and by teardown.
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

    /** Ana's community alarm (the third service), its community cameras from the modules' menu, once both are listed. */
    private static CamerasActivity cameras() {
        // Two matches the cameras the tests below expect before anything is added or removed;
        // tests that change that count call the overload directly.
        return cameras(2);
    }

    private static CamerasActivity cameras(int count) {
        MainActivity main = Host.signIn("ana", "ana123");
        ListView services = main.findViewById(R.id.list_services);
        // Seven is the full service count. Waiting for it, not just for a non-null adapter, keeps
        // getView(2) from running against a partly loaded list.
        Waits.until("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        services.getAdapter().getView(2, null, services).performClick();
        RecyclerView suscriptions = Host.next(SuscriptionsActivity.class).findViewById(R.id.reciclador);
        Waits.until("the subscription", () -> suscriptions.findViewHolderForAdapterPosition(0) != null);
        // Only position 0 of the subscriptions is opened; the camera added later stores
        // suscription_id s-xs, the subscription reached this way.
        suscriptions.findViewHolderForAdapterPosition(0).itemView.performClick();
        HomeSecurityTest.menu(Host.next(ModulesActivity.class), R.id.action_community_cameras);
        CamerasActivity activity = Host.next(CamerasActivity.class);
        // rows waits until count entries are listed, so callers start from a settled list; passing
        // 0 lets the empty-store test start too.
        rows(activity.findViewById(R.id.list_cameras), count);
        return activity;
    }

    /**
     * Reads the header naming the camera that is now playing; tests compare it after clicks and
     * edits to learn which camera the player switched to.
     */
    private static String title(CamerasActivity activity) {
        return ((TextView) activity.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Matches items by their toString text, not by position, and fails with an AssertionError
     * naming the text when no item matches. performItemClick gets the built row view, with the
     * index passed as both position and id.
     */
    private static void pick(MaterialDialog dialog, String item) {
        ListView items = dialog.findViewById(android.R.id.list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(item)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void theCommunityCamerasAreListedAndTheChosenOnePlays() {
        // Row 1 shows a name and an owner. The first camera autoplays, and clicking row 1 retitles
        // the screen and starts the same player view again.
        CamerasActivity activity = cameras();
        ListView list = activity.findViewById(R.id.list_cameras);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("CALLE LOS OLIVOS", ((TextView) second.findViewById(R.id.name)).getText().toString());
        assertEquals("LUIS MORA", ((TextView) second.findViewById(R.id.description_txt)).getText().toString());
        // the first camera plays at once
        assertEquals("ESQUINA DEL PARQUE", title(activity));
        MediaPlayer player = activity.findViewById(R.id.playerView);
        Waits.until("the stream", () -> player.getState() == MediaPlayer.PlayerState.Started);

        second.performClick();
        assertEquals("CALLE LOS OLIVOS", title(activity));
        Waits.until("the other stream", () -> player.getState() == MediaPlayer.PlayerState.Started);
        // Tapping the player starts the live screen with the current camera's address in the rtsp
        // extra. peekNextStartedActivity reads that intent without removing it from the queue.
        player.performClick();
        assertEquals("rtsp://127.0.0.1:8554/olivos", Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getStringExtra("rtsp"));
        // the live screen plays that camera alone, full screen
        LiveActivity live = Host.next(LiveActivity.class);
        Waits.until("the camera full screen", () -> live.findViewById(R.id.playerView1) != null
                && ((MediaPlayer) live.findViewById(R.id.playerView1)).getState() == MediaPlayer.PlayerState.Started);
        assertEquals(View.GONE, live.findViewById(R.id.ctrls_layout).getVisibility());
        // turned and back, the stream alone still shows no controls
        RuntimeEnvironment.setQualifiers("+land");
        live.onConfigurationChanged(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        RuntimeEnvironment.setQualifiers("+port");
        live.onConfigurationChanged(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        assertEquals(View.GONE, live.findViewById(R.id.ctrls_layout).getVisibility());
        assertEquals(View.GONE, live.findViewById(R.id.material_design_android_floating_action_menu).getVisibility());
    }

    @Test
    public void withoutCamerasThePlayerAndTheReportOpenNothing() {
        // Empties the cameras collection before the screen loads, so cameras(0) waits for an empty
        // list.
        JsonArray stored = backend.store().all("cameras");
        while (stored.size() > 0) stored.remove(0);
        CamerasActivity activity = cameras(0);
        activity.findViewById(R.id.playerView).performClick();
        activity.findViewById(R.id.sos_btn).performClick();
        // With no camera, neither the player tap nor the SOS button may start an activity or show
        // a dialog; a null next intent and a null latest dialog prove both.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCameraIsAddedAtTheDevicesPosition() {
        CamerasActivity activity = cameras();
        // clickMenuItem fires the options item directly, without opening the overflow menu.
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_add);
        AddCameraActivity add = Host.next(AddCameraActivity.class);
        ((EditText) add.findViewById(R.id.name)).setText("Portón norte");
        ((EditText) add.findViewById(R.id.rtsp)).setText("rtsp://127.0.0.1:8554/porton");
        // the menu's location item fills lat and lng from the device's first fix
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shadows.shadowOf(add).clickMenuItem(R.id.action_location);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-0.1812);
        fix.setLongitude(-78.4861);
        // simulateLocation delivers the fix through the shadow LocationManager. The wait expects
        // lat to show -0.1812, the value set above, and lng is then checked for -78.4861.
        Shadows.shadowOf((LocationManager) add.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Waits.until("the position", () -> ((EditText) add.findViewById(R.id.lat)).getText().toString().equals("-0.1812"));
        assertEquals("-78.4861", ((EditText) add.findViewById(R.id.lng)).getText().toString());
        add.findViewById(R.id.save).performClick();

        // The saved camera is listed third, at index 2, after the two existing rows.
        ListView list = rows(activity.findViewById(R.id.list_cameras), 3);
        assertEquals("Portón norte", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.name)).getText().toString());
        JsonObject stored = backend.store().where("cameras", "name", "Portón norte").get(0);
        // Subscription, user id and owner name come from the signed-in session, because the form
        // held only the name, the rtsp address and the position.
        assertEquals("s-xs", stored.get("suscription_id").getAsString());
        assertEquals("u1", stored.get("user_id").getAsString());
        assertEquals("ANA PEREZ", stored.get("owner").getAsString());
        // location is stored longitude first: -78.4861 comes before -0.1812, the reverse of the
        // form's lat and lng fields.
        assertEquals("[-78.4861,-0.1812]", stored.get("location").toString());
    }

    @Test
    public void theOwnersCameraIsEdited() {
        CamerasActivity activity = cameras();
        // The more button acts on the camera now playing, which right after opening is the first
        // one, stored as k1.
        activity.findViewById(R.id.more).performClick();
        pick(dialog(MaterialDialog.class), "Editar");
        EditCameraActivity edit = Host.next(EditCameraActivity.class);
        EditText name = edit.findViewById(R.id.name);
        assertEquals("ESQUINA DEL PARQUE", name.getText().toString());
        // The form is filled from the stored location, whose second element, -0.1806531, is the
        // latitude.
        assertEquals("-0.1806531", ((EditText) edit.findViewById(R.id.lat)).getText().toString());
        name.setText("Esquina sur del parque");
        edit.findViewById(R.id.save).performClick();

        // Waiting for the header shows that the list screen picked up the new name after the edit
        // screen saved.
        Waits.until("the new name", () -> title(activity).equals("Esquina sur del parque"));
        JsonObject stored = backend.store().find("cameras", "k1");
        assertEquals("Esquina sur del parque", stored.get("name").getAsString());
        // Only the name changed; the location array keeps its stored values and order.
        assertEquals("[-78.4878001,-0.1806531]", stored.get("location").toString());
    }

    @Test
    public void theOwnersCameraIsDeleted() {
        CamerasActivity activity = cameras();
        activity.findViewById(R.id.more).performClick();
        pick(dialog(MaterialDialog.class), "Eliminar");
        // After the first camera is deleted, one row remains, the player moves to the remaining
        // camera and k1 is gone from the store.
        rows(activity.findViewById(R.id.list_cameras), 1);
        assertEquals("CALLE LOS OLIVOS", title(activity));
        assertNull(backend.store().find("cameras", "k1"));
    }

    @Test
    public void aCameraIsReportedToEcu911WithTheChosenService() {
        CamerasActivity activity = cameras();
        activity.findViewById(R.id.sos_btn).performClick();
        MaterialDialog dialog = dialog(MaterialDialog.class);
        RadioGroup services = dialog.findViewById(R.id.ecu911servsGroup);
        // The dialog offers four services. check takes a view id, not an index; the choice with id
        // 3 is stored as type transito below.
        assertEquals(4, services.getChildCount());
        services.check(3);
        ((CheckBox) dialog.findViewById(R.id.informar_medios)).setChecked(true);
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();

        // Sending is asynchronous, so the test waits for a single help_cam record. It carries the
        // chosen type, the playing camera's name, the subscription and the media checkbox.
        Waits.until("the report", () -> backend.store().all("help_cam").size() == 1);
        JsonObject report = backend.store().all("help_cam").get(0).getAsJsonObject();
        assertEquals("transito", report.get("type").getAsString());
        assertEquals("ESQUINA DEL PARQUE", report.get("camera").getAsString());
        assertEquals("s-xs", report.get("suscription_id").getAsString());
        assertTrue(report.get("informar_medios").getAsBoolean());
        Waits.until("the answer", () -> "Enviado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void onlyTheOwnerChangesACameraAndFormsAndReportsAreCheckedFirst() {
        CamerasActivity activity = cameras();
        // The more button is visible on the first camera and turns INVISIBLE once the second
        // camera, whose description shows another owner, is chosen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.more).getVisibility());
        ListView list = activity.findViewById(R.id.list_cameras);
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.more).getVisibility());

        // a report needs a service: the dialog stays and nothing is sent
        activity.findViewById(R.id.sos_btn).performClick();
        MaterialDialog dialog = dialog(MaterialDialog.class);
        // With no radio checked, the positive button shows a toast and leaves the dialog open;
        // button2, the negative button, then closes it.
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("Seleccione un servicio", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        dialog.findViewById(android.R.id.button2).performClick();

        // a new camera needs a name, an address and a position
        Shadows.shadowOf(activity).clickMenuItem(R.id.action_add);
        AddCameraActivity add = Host.next(AddCameraActivity.class);
        ((EditText) add.findViewById(R.id.rtsp)).setText("rtsp://127.0.0.1:8554/porton");
        // The first save, with only rtsp filled, marks the name field. The second save, after
        // naming, marks lat.
        add.findViewById(R.id.save).performClick();
        assertEquals("Este campo es obligatorio", String.valueOf(((EditText) add.findViewById(R.id.name)).getError()));
        ((EditText) add.findViewById(R.id.name)).setText("Portón");
        add.findViewById(R.id.save).performClick();
        assertEquals("Este campo es obligatorio", String.valueOf(((EditText) add.findViewById(R.id.lat)).getError()));
        // The add screen stays open, and the store still holds only the original two cameras.
        assertFalse(add.isFinishing());
        assertEquals(2, backend.store().all("cameras").size());
    }

    @Test
    public void aVideoIsRecordedFromTheHomesMenu() throws Exception {
        // the device's back camera, with the sizes its recorder takes
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A back-facing camera with a 1280x720 PRIVATE output size is registered under id 0, and
        // camera and audio permissions are granted, before the recorder screen opens.
        Shadows.shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        Shadows.shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(ImageFormat.PRIVATE, new Size(1280, 720)).build());
        Shadows.shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("0", characteristics);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);

        MainActivity main = Host.signIn("ana", "ana123");
        Shadows.shadowOf(main).clickMenuItem(R.id.action_record_video);
        CameraActivity recorder = Host.next(CameraActivity.class);
        Button button = recorder.findViewById(R.id.video);
        // The record button waits until it is enabled. The first click starts recording and the
        // status shows the recording text; the second click stops it.
        Waits.until("the camera", button::isEnabled);
        button.performClick();
        TextView status = recorder.findViewById(R.id.video_status);
        Waits.until("the recording", () -> status.getText().toString().equals("Grabando…"));
        button.performClick();

        // Stopping finishes the recorder with RESULT_OK and a video extra whose path ends in
        // MainActivity_, digits and .mp4.
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(recorder).getResultCode());
        String video = Shadows.shadowOf(recorder).getResultIntent().getStringExtra("video");
        assertTrue(video, video.matches(".*/MainActivity_\\d+\\.mp4"));
    }
}
