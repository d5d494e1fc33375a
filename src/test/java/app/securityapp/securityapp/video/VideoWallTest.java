package app.securityapp.securityapp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.LiveActivity;
import app.securityapp.securityapp.MainActivity;
import app.securityapp.securityapp.ModulesActivity;
import app.securityapp.securityapp.MyFirebaseMessagingService;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.SuscriptionsActivity;
import app.securityapp.securityapp.Waits;
import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.dummy.DummyContent;
import app.securityapp.securityapp.iot.AddIotActivity;
import app.securityapp.securityapp.iot.EditIotActivity;
import backend.Backend;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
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

    /** Signs in, opens the house (the first service's first subscription) and the given module of it. */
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

    static String title(VideoDevicesActivity wall) {
        return ((TextView) wall.findViewById(R.id.camera_title)).getText().toString();
    }

    private static Fragment split(VideoDevicesActivity wall) {
        return wall.getSupportFragmentManager().findFragmentById(R.id.video_wrapper);
    }

    /** How many players of the current split play a stream. */
    private static int playing(VideoDevicesActivity wall) {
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

    private static List<String> iots(VideoDevicesActivity wall) {
        ListView list = wall.findViewById(R.id.list_iots);
        List<String> names = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View iot(VideoDevicesActivity wall, String name) {
        Waits.until(name + " in the IoT list", () -> iots(wall).contains(name));
        ListView list = wall.findViewById(R.id.list_iots);
        return list.getAdapter().getView(iots(wall).indexOf(name), null, list);
    }

    private static Dialog dialog() {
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
    public void theWallPlaysTheCamerasInEachSplitAndPagesThroughThem() {
        VideoDevicesActivity wall = wall("luis", "luis123");
        assertEquals(View.VISIBLE, wall.findViewById(R.id.split_wrapper).getVisibility());
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the second camera", () -> title(wall).equals("GARAJE") && playing(wall) == 1);
        wall.findViewById(R.id.prev_btn).performClick();
        wall.findViewById(R.id.prev_btn).performClick();
        Waits.until("the last camera, going back past the first", () -> title(wall).equals("JARDIN") && playing(wall) == 1);

        // six cameras: two pages of four, one of nine, one of sixteen
        showSplit(wall, R.id.four_split, FourSplitFragment.class, 4);
        assertEquals(View.GONE, wall.findViewById(R.id.camera_title).getVisibility());
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the second page", () -> playing(wall) == 2);
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the first page again", () -> playing(wall) == 4);
        showSplit(wall, R.id.nine_split, NineSplitFragment.class, 6);
        showSplit(wall, R.id.sixteen_split, SixteenSplitFragment.class, 6);
    }

    @Test
    public void aTileOpensItsCameraAloneAndTurningThePhoneFillsTheScreenWithIt() {
        ActivityController<VideoDevicesActivity> controller = open(house("luis", "luis123", 0));
        VideoDevicesActivity wall = controller.get();
        Waits.until("the first camera", () -> title(wall).equals("PATIO"));
        showSplit(wall, R.id.four_split, FourSplitFragment.class, 4);
        wall.findViewById(R.id.next_btn).performClick();
        Waits.until("the second page", () -> playing(wall) == 2);
        split(wall).getView().findViewById(R.id.playerView2).performClick();
        Waits.until("the tapped camera alone", () -> split(wall) instanceof OneSplitFragment && playing(wall) == 1);
        assertEquals("JARDIN", title(wall));

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(wall.getResources().getConfiguration()));
        assertEquals(View.GONE, wall.findViewById(R.id.ctrls_layout).getVisibility());
        assertEquals(View.GONE, wall.findViewById(R.id.material_design_android_floating_action_menu).getVisibility());
        assertEquals(-1, wall.findViewById(R.id.playerContainer).getLayoutParams().height);
        assertEquals(MediaPlayer.PlayerState.Started, ((OneSplitFragment) split(wall)).playerView.getState());
    }
}
