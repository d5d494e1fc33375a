package app.securityapp.securityapp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.LiveActivity;
import app.securityapp.securityapp.MainActivity;
import app.securityapp.securityapp.ModulesActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.SuscriptionsActivity;
import app.securityapp.securityapp.Waits;
import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.dummy.DummyContent;
import app.securityapp.securityapp.iot.AddIotActivity;
import app.securityapp.securityapp.iot.EditIotActivity;
import backend.Backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import veg.mediaplayer.sdk.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VideoWallTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The host's microphone: what the recorder hears ends up in its output file. */
    @Implements(android.media.MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        static final byte[] HEARD = {'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3};

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
                out.write(HEARD);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The host's gallery: it takes the picture the app hands it (this host decodes no image file). */
    @Implements(MediaStore.Images.Media.class)
    public static class Gallery {
        static final List<String> PICTURES = new ArrayList<>();

        @Implementation
        protected static String insertImage(ContentResolver resolver, String path, String name, String description) {
            PICTURES.add(path);
            return "content://media/external/images/media/" + PICTURES.size();
        }
    }

    /** Signs in and opens the modules of the first subscription of that service (0: Ana's house). */
    static ModulesActivity house(String username, String password, int service) {
        MainActivity main = Host.signIn(username, password);
        ListView services = main.findViewById(R.id.list_services);
        Waits.until("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        services.getAdapter().getView(service, null, services).performClick();
        RecyclerView list = Host.next(SuscriptionsActivity.class).findViewById(R.id.reciclador);
        Waits.until("the subscription", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        return Host.next(ModulesActivity.class);
    }

    /** Opens the video wall from the modules grid, as a tap on "video" (or "cameras") does. */
    static ActivityController<VideoDevicesActivity> open(ModulesActivity modules) {
        GridView grid = modules.findViewById(R.id.grid_view);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String id = ((DummyContent.DummyItem) grid.getAdapter().getItem(i)).getId();
            if (id.equals("video") || id.equals("cameras")) grid.getAdapter().getView(i, null, grid).performClick();
        }
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Waits.until("the wall to be started", () -> app.peekNextStartedActivity() != null);
        Intent intent = app.getNextStartedActivity();
        assertEquals(VideoDevicesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoDevicesActivity.class, intent).setup();
    }

    /** The wall of the house for that user, once its first camera plays. */
    static VideoDevicesActivity wall(String username, String password) {
        VideoDevicesActivity wall = open(house(username, password, 0)).get();
        Waits.until("the first camera", () -> title(wall).equals("PATIO") && playing(wall) == 1);
        return wall;
    }

    static String title(FragmentActivity wall) {
        return ((TextView) wall.findViewById(R.id.camera_title)).getText().toString();
    }

    private static Fragment split(FragmentActivity wall) {
        return wall.getSupportFragmentManager().findFragmentById(R.id.video_wrapper);
    }

    /** How many players of the current split play a stream. */
    private static int playing(FragmentActivity wall) {
        Fragment split = split(wall);
        if (split == null || split.getView() == null) return -1;
        int count = 0;
        for (int i = 1; i <= 16; i++) {
            MediaPlayer player = split.getView().findViewById(wall.getResources()
                    .getIdentifier("playerView" + i, "id", wall.getPackageName()));
            if (player != null && player.getState() == MediaPlayer.PlayerState.Started) count++;
        }
        return count;
    }

    private static void showSplit(VideoDevicesActivity wall, int button, Class<? extends Fragment> fragment, int players) {
        wall.findViewById(button).performClick();
        Waits.until(fragment.getSimpleName(), () -> fragment.isInstance(split(wall)) && playing(wall) == players);
    }

    private static List<String> iots(FragmentActivity wall) {
        ListView list = wall.findViewById(R.id.list_iots);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View iot(FragmentActivity wall, String name) {
        Waits.until(name + " in the IoT list", () -> iots(wall).contains(name));
        ListView list = wall.findViewById(R.id.list_iots);
        return list.getAdapter().getView(iots(wall).indexOf(name), null, list);
    }

    /** The action bar's button for a menu item, as the user sees it; null when the screen shows none. */
    static View menuItem(Activity screen, int id) {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen.getWindow().getDecorView().findViewById(id);
    }

    static Dialog dialog() {
        Waits.until("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private List<JsonObject> stored(String collection) {
        return backend.store().where(collection, record -> true);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
    }

    @Test
    public void theWallPagesThroughTheCamerasInEachSplitAndATileFillsTheTurnedScreen() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        assertEquals(View.VISIBLE, wall.findViewById(R.id.split_wrapper).getVisibility());
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the second camera", () -> title(wall).equals("GARAJE") && playing(wall) == 1);
        wall.findViewById(R.id.prev_btn).performClick();
        wall.findViewById(R.id.prev_btn).performClick();
        Waits.until("the last camera, going back past the first", () -> title(wall).equals("JARDIN") && playing(wall) == 1);

        // six cameras: one page of nine, one of sixteen, two pages of four
        showSplit(wall, R.id.nine_split, NineSplitFragment.class, 6);
        showSplit(wall, R.id.sixteen_split, SixteenSplitFragment.class, 6);
        showSplit(wall, R.id.four_split, FourSplitFragment.class, 4);
        assertEquals(View.GONE, wall.findViewById(R.id.camera_title).getVisibility());
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the second page", () -> playing(wall) == 2);
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the first page again", () -> playing(wall) == 4);
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the second page again", () -> playing(wall) == 2);

        // a tile of the second page opens its own camera alone; turning the phone fills the screen with it
        split(wall).getView().findViewById(R.id.playerView2).performClick();
        Waits.until("the tapped camera alone", () -> split(wall) instanceof OneSplitFragment && playing(wall) == 1);
        assertEquals("JARDIN", title(wall));
        turn(wall, "land");
        assertEquals(View.GONE, wall.findViewById(R.id.ctrls_layout).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.material_design_android_floating_action_menu).getVisibility());
        View player = wall.findViewById(R.id.playerContainer);
        assertEquals(((View) player.getParent()).getHeight(), player.getHeight());
        assertEquals(MediaPlayer.PlayerState.Started, ((OneSplitFragment) split(wall)).playerView.getState());
        turn(wall, "port");
        assertEquals(View.VISIBLE, wall.findViewById(R.id.ctrls_layout).getVisibility());
        assertEquals((int) (300 * wall.getResources().getDisplayMetrics().density), player.getHeight());
    }

    /** Turns the phone on a screen that handles the turn itself, then lays its window out as the next frame does. */
    private static void turn(Activity screen, String orientation) {
        RuntimeEnvironment.setQualifiers("+" + orientation);
        screen.onConfigurationChanged(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        View window = screen.getWindow().getDecorView();
        DisplayMetrics size = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        window.measure(View.MeasureSpec.makeMeasureSpec(size.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size.heightPixels, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, size.widthPixels, size.heightPixels);
    }

    /** The stream the single player was last told to open. */
    private static String stream() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("RTSP");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void theRecorderReplaysTheLastHalfMinuteInItsBrandsFormAndGoesBackToLive() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        wall.findViewById(R.id.playback).performClick();
        assertEquals(View.VISIBLE, wall.findViewById(R.id.controls).getVisibility());
        wall.findViewById(R.id.replay_30).performClick();
        assertTrue(stream(), stream().matches("rtsp://admin:casa1234@192\\.168\\.1\\.64:554/streaming/tracks/101"
                + "\\?starttime=\\d{8}t\\d{6}z&endtime=\\d{8}t\\d{6}z"));
        Waits.until("the replay", () -> playing(wall) == 1);
        wall.findViewById(R.id.play).performClick();
        assertEquals(MediaPlayer.PlayerState.Paused, ((OneSplitFragment) split(wall)).playerView.getState());
        wall.findViewById(R.id.play).performClick();
        assertEquals(MediaPlayer.PlayerState.Started, ((OneSplitFragment) split(wall)).playerView.getState());

        wall.findViewById(R.id.prev_btn).performClick();
        Waits.until("the garden camera", () -> title(wall).equals("JARDIN") && playing(wall) == 1);
        wall.findViewById(R.id.replay_30).performClick();
        assertTrue(stream(), stream().matches("rtsp://admin:jardin99@192\\.168\\.1\\.108:554/cam/playback\\?channel=1"
                + "&starttime=\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}&endtime=\\d{4}_\\d{2}_\\d{2}_\\d{2}_\\d{2}_\\d{2}"));
        wall.findViewById(R.id.current).performClick();
        assertEquals("rtsp://admin:jardin99@192.168.1.108:554/cam/realmonitor?channel=1&subtype=0", stream());
    }

    @Test
    @Config(shadows = Gallery.class)
    public void aSnapshotIsWrittenAndTheStreamIsRecorded() {
        // the device knows how long its shutter sound lasts
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Gallery.PICTURES.clear();
        VideoDevicesActivity wall = wall("luis", "luis123");
        wall.findViewById(R.id.snapshot).performClick();
        File[] shots = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("securityApp_"));
        assertEquals(1, shots.length);
        assertTrue(shots[0].length() > 0);
        assertEquals(Arrays.asList(shots[0].getPath()), Gallery.PICTURES);
        assertTrue(ShadowToast.getLatestToast().getView().findViewById(R.id.videoshot_image) != null);

        MediaPlayer player = ((OneSplitFragment) split(wall)).playerView;
        wall.findViewById(R.id.record).performClick();
        assertEquals("Grabación iniciada", ShadowToast.getTextOfLatestToast());
        assertTrue(player.isRecording());
        wall.findViewById(R.id.record).performClick();
        assertEquals("Grabación detenida", ShadowToast.getTextOfLatestToast());
        assertTrue(!player.isRecording());
    }

    @Test
    public void anAlertFromACameraIsSentAndStored() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        wall.findViewById(R.id.material_design_floating_action_menu_item1).performClick();
        dialog().findViewById(android.R.id.button1).performClick();
        Waits.until("the alert to be sent", () -> "Enviado".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject alert = stored("video_alerts").get(0);
        assertEquals("medica", alert.get("type").getAsString());
        assertEquals("vc1", alert.get("camera_id").getAsString());
        assertEquals("vd1", alert.get("device_id").getAsString());
        assertEquals("u2", alert.get("user_id").getAsString());
    }

    @Test
    public void aDoorOpensOnlyWithTheUsersPasswordAndTheAlarmSoundsFromItsCamera() {
        VideoDevicesActivity wall = wall("maria", "maria123");
        // the doors beside this camera, but not the intercom
        List<String> shown = Arrays.asList("Puerta principal", "Ubicación GPS de la cámara", "Chat Comunal");
        Waits.until("the IoT list " + shown, () -> iots(wall).equals(shown));
        View door = iot(wall, "Puerta principal");
        door.performClick();
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("maria");
        dialog.findViewById(android.R.id.button1).performClick();
        Waits.until("the refusal", () -> "Contraseña incorrecta".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(stored("iot_actions").isEmpty());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(android.R.id.edit)).setText("maria123");
        dialog.findViewById(android.R.id.button1).performClick();
        Waits.until("the door to open", () -> stored("iot_actions").size() == 1 && !dialog.isShowing());
        JsonObject opened = stored("iot_actions").get(0);
        assertEquals("iot1", opened.get("iot_device_id").getAsString());
        assertEquals("OPEN", opened.get("action").getAsString());
        assertEquals("maria", opened.get("username").getAsString());
        // the password is remembered on the wall
        door.performClick();
        Waits.until("the door to open again", () -> stored("iot_actions").size() == 2);

        wall.findViewById(R.id.next_btn).performClick();
        iot(wall, "Emitir sonido de alarma").performClick();
        dialog().findViewById(android.R.id.button1).performClick();
        Waits.until("the alarm", () -> stored("iot_actions").size() == 3);
        assertEquals("SND-GARAJE", stored("iot_actions").get(2).get("iot_device_id").getAsString());
        assertEquals("EMITIR", stored("iot_actions").get(2).get("action").getAsString());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aSoundCodeIsGivenToTheCameraAndTheUserTalksThroughIt() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        View speak = wall.findViewById(R.id.speak);
        touch(speak, MotionEvent.ACTION_DOWN);
        Dialog dialog = dialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("SND-PATIO");
        dialog.findViewById(android.R.id.button1).performClick();
        Waits.until("the sound code", () -> "Guardado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("SND-PATIO", backend.store().find("video_cameras", "vc1").get("sound_id").getAsString());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        touch(speak, MotionEvent.ACTION_DOWN);
        touch(speak, MotionEvent.ACTION_UP);
        Waits.until("the voice note", () -> stored("camera_sounds").size() == 1);
        JsonObject note = stored("camera_sounds").get(0);
        assertEquals("vc1", note.get("video_camera_id").getAsString());
        assertTrue(note.get("filename").getAsString().startsWith("u2_"));
        assertEquals(Arrays.toString(Microphone.HEARD), Arrays.toString(Base64.getDecoder().decode(note.get("audio").getAsString())));
    }
    @Test
    public void anIotDeviceIsAddedToTheCameraAndEdited() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        wall.findViewById(R.id.add_iot).performClick();
        AddIotActivity add = Host.next(AddIotActivity.class);
        ((EditText) add.findViewById(R.id.code_txt)).setText("LUZ-01");
        ((EditText) add.findViewById(R.id.name_txt)).setText("Luz del patio");
        ((EditText) add.findViewById(R.id.type_txt)).setText("light");
        ((EditText) add.findViewById(R.id.accion_txt)).setText("on");
        add.findViewById(R.id.saveBtn).performClick();
        Waits.until("the new device", () -> add.isFinishing());
        JsonObject added = backend.store().where("iot_devices", "iot_id", "LUZ-01").get(0);
        assertEquals("vc1", added.get("video_camera_id").getAsString());
        assertEquals("s-cs", added.get("suscription_id").getAsString());
        assertEquals("LIGHT", added.get("type").getAsString());
        assertEquals("ON", added.get("accion").getAsString());

        iot(wall, "Luz del patio").performLongClick();
        EditIotActivity edit = Host.next(EditIotActivity.class);
        assertEquals("LUZ-01", ((EditText) edit.findViewById(R.id.code_txt)).getText().toString());
        ((EditText) edit.findViewById(R.id.name_txt)).setText("Reflector del patio");
        edit.findViewById(R.id.saveBtn).performClick();
        Waits.until("the edited device on the wall", () -> iots(wall).contains("Reflector del patio"));
        assertEquals("Reflector del patio", backend.store().find("iot_devices", added.get("_id").getAsString()).get("name").getAsString());
    }

    @Test
    public void theCameraIsPlacedWhereThePhoneIs() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        VideoDevicesActivity wall = wall("luis", "luis123");
        // a camera list opened from the wall's menu and closed again leaves the wall's own camera to be placed
        menuItem(wall, R.id.action_list).performClick();
        ListView devices = Host.next(ListVideoDevicesActivity.class).findViewById(R.id.list_devices);
        Waits.until("the devices", () -> devices.getAdapter() != null && devices.getAdapter().getCount() == 2);
        devices.getAdapter().getView(1, null, devices).performClick();
        Robolectric.buildActivity(ListVideoCamerasActivity.class, Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()).setup().pause().stop().destroy();
        iot(wall, "Ubicación GPS de la cámara").performClick();
        CameraLocationActivity map = Host.next(CameraLocationActivity.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.2101);
        here.setLongitude(-78.4912);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        map.findViewById(R.id.move2Current).performClick();
        Waits.until("the save button", () -> map.findViewById(R.id.saveLocation).getVisibility() == View.VISIBLE);
        map.findViewById(R.id.saveLocation).performClick();
        dialog().findViewById(android.R.id.button1).performClick();
        Waits.until("the location to be saved", map::isFinishing);
        assertEquals("[-78.4912,-0.2101]", backend.store().find("video_cameras", "vc1").get("location").toString());
        assertEquals(-0.2101, ((CSEDnet) wall.getApplication()).videoCameras.get(0).getLat(), 1e-9);
    }

    @Test
    public void theCameraIsPlacedOnceTheUserGrantsTheLocation() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        iot(wall, "Ubicación GPS de la cámara").performClick();
        CameraLocationActivity map = Host.next(CameraLocationActivity.class);
        Waits.until("the request", () -> Shadows.shadowOf(map).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(map).getLastRequestedPermission();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.2101);
        here.setLongitude(-78.4912);
        here.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        map.findViewById(R.id.move2Current).performClick();
        Waits.until("the save button", () -> map.findViewById(R.id.saveLocation).getVisibility() == View.VISIBLE);
    }

    @Test
    public void anAdminRenamesTheCameraButManagesNoDevices() {
        ModulesActivity modules = house("pedro", "pedro123", 0);
        VideoDevicesActivity wall = open(modules).get();
        Waits.until("the first camera", () -> title(wall).equals("PATIO"));
        assertEquals(View.GONE, wall.findViewById(R.id.add_iot).getVisibility());
        assertNull(menuItem(wall, R.id.action_list));
        wall.findViewById(R.id.edit_title).performClick();
        EditVideoCameraActivity edit = Host.next(EditVideoCameraActivity.class);
        ((EditText) edit.findViewById(R.id.name_txt)).setText("Patio trasero");
        edit.findViewById(R.id.saveBtn).performClick();
        Waits.until("the new name", edit::isFinishing);
        JsonObject camera = backend.store().find("video_cameras", "vc1");
        assertEquals("PATIO TRASERO", camera.get("name").getAsString());
        assertEquals("554", camera.get("port").getAsString());
        assertEquals("1", camera.get("channel").getAsString());
        VideoDevicesActivity again = open(modules).get();
        Waits.until("the new name on the wall", () -> title(again).equals("PATIO TRASERO"));
    }

    @Test
    public void aPlainUserReachesNoSetting() {
        VideoDevicesActivity wall = wall("ana", "ana123");
        Waits.until("the IoT list", () -> iots(wall).size() == 2);
        assertEquals(Arrays.asList("Ubicación GPS de la cámara", "Chat Comunal"), iots(wall));
        assertEquals(View.GONE, wall.findViewById(R.id.edit_title).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.add_iot).getVisibility());
        assertNull(menuItem(wall, R.id.action_list));
        // no sound code to give
        touch(wall.findViewById(R.id.speak), MotionEvent.ACTION_DOWN);
        assertNull(ShadowDialog.getLatestDialog());

        iot(wall, "Chat Comunal").performClick();
        Intent chat = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("s-cs", chat.getStringExtra("suscription_id"));
        iot(wall, "Ubicación GPS de la cámara").performClick();
        CameraLocationActivity map = Host.next(CameraLocationActivity.class);
        assertEquals(View.GONE, map.findViewById(R.id.move2Current).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.saveLocation).getVisibility());
    }

    @Test
    public void aCommunityWithoutCamerasShowsNone() {
        VideoDevicesActivity wall = open(house("ana", "ana123", 2)).get();
        Waits.until("the answer", () -> "No se encontraron dispositivos".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, wall.findViewById(R.id.split_wrapper).getVisibility());
        assertNull(split(wall));
    }

    @Test
    public void aCameraPushOpensTheLiveScreenOnThatCamera() {
        Host.signIn("luis", "luis123");
        Map<String, String> push = new HashMap<>();
        push.put("title", "Cámara GARAJE");
        push.put("body", "Movimiento detectado");
        push.put("action", "app.securityapp.securityapp.LiveActivity");
        push.put("suscription_id", "s-cs");
        push.put("device_camera_id", "vc2");
        push.put("rtsp", "rtsp://admin:casa1234@192.168.1.64:554/Streaming/Channels/201");
        push.put("description", "Movimiento en el garaje");
        push.put("rol", "superadmin");
        LiveActivity live = Host.push(LiveActivity.class, push);
        Waits.until("the camera of the push", () -> title(live).equals("Movimiento en el garaje") && playing(live) == 1);
        Waits.until("the camera's IoT", () -> iots(live).contains("Emitir sonido de alarma"));
        turn(live, "land");
        assertEquals(View.GONE, live.findViewById(R.id.ctrls_layout).getVisibility());
        turn(live, "port");
        assertEquals(View.VISIBLE, live.findViewById(R.id.ctrls_layout).getVisibility());
        // taking pictures from this screen needs a licence
        live.findViewById(R.id.snapshot).performClick();
        assertEquals("Esta función requiere una licencia", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoPlaysFullScreenWithItsTitle() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("url", RuntimeEnvironment.getApplication().getString(R.string.videos_url) + "incidente.mp4");
        intent.putExtra("title", "Choque en la Av. Amazonas");
        intent.putExtra("subtitle", "hace 5 minutos");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        View bar = video.getSupportActionBar().getCustomView();
        assertEquals("Choque en la Av. Amazonas", ((TextView) bar.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("hace 5 minutos", ((TextView) bar.findViewById(R.id.toolbar_subtitle)).getText().toString());
        VideoView player = video.findViewById(R.id.myVideo);
        assertEquals(intent.getStringExtra("url"), Shadows.shadowOf(player).getVideoPath());
        assertTrue(player.isPlaying());
    }

    @Test
    public void grantingTheMicrophoneAfterTheTalkButtonIsLetGoRecordsNothing() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the garage camera", () -> title(wall).equals("GARAJE"));
        ImageView speak = wall.findViewById(R.id.speak);
        touch(speak, MotionEvent.ACTION_DOWN);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(wall).getLastRequestedPermission();
        touch(speak, MotionEvent.ACTION_UP);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        wall.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertEquals(R.drawable.livepreview_softkey_talkoff_n, Shadows.shadowOf(speak.getDrawable()).getCreatedFromResId());
    }
}
