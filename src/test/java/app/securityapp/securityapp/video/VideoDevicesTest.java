package app.securityapp.securityapp.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.ModulesActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.Waits;
import backend.Backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoDevicesTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** The video devices of the house, from the wall's menu (superadmin). */
    private static ListVideoDevicesActivity devices(ModulesActivity house) {
        VideoDevicesActivity wall = VideoWallTest.open(house).get();
        Waits.until("the first camera", () -> VideoWallTest.title(wall).equals("PATIO"));
        VideoWallTest.menuItem(wall, R.id.action_list).performClick();
        return Host.next(ListVideoDevicesActivity.class);
    }

    private static List<String> names(Activity screen, int list) {
        ListView view = screen.findViewById(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; view.getAdapter() != null && view.isShown() && i < view.getAdapter().getCount(); i++) {
            names.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    /** The row of that name, once the list shows exactly those names. */
    private static View row(Activity screen, List<String> shown, String name) {
        Waits.until("the list " + shown, () -> names(screen, R.id.list_devices).equals(shown));
        ListView view = screen.findViewById(R.id.list_devices);
        return view.getAdapter().getView(shown.indexOf(name), null, view);
    }

    private static void pick(String item) {
        ListView items = VideoWallTest.dialog().findViewById(android.R.id.list);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).toString().equals(item)) items.performItemClick(null, i, i);
        }
    }

    private static void type(Activity form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    private static CharSequence error(Activity form, int field) {
        return ((EditText) form.findViewById(field)).getError();
    }

    private JsonObject device(String name) {
        List<JsonObject> found = backend.store().where("video_devices", "name", name);
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void aDeviceIsAddedEditedAndDeleted() {
        ListVideoDevicesActivity list = devices(VideoWallTest.house("luis", "luis123", 0));
        row(list, Arrays.asList("DVR CASA", "CAMARA JARDIN"), "DVR CASA");
        VideoWallTest.menuItem(list, R.id.action_add).performClick();
        AddVideoDeviceActivity add = Host.next(AddVideoDeviceActivity.class);
        // every field is needed, and the channels while the type is the form's first, DVR
        int[] fields = {R.id.serie_txt, R.id.name_txt, R.id.ip_txt, R.id.port_txt, R.id.username_txt, R.id.password_txt, R.id.channels_txt};
        add.findViewById(R.id.saveBtn).performClick();
        for (int field : fields) assertTrue(error(add, field) != null);
        type(add, R.id.serie_txt, "ipc-0003");
        type(add, R.id.name_txt, "camara patio");
        type(add, R.id.ip_txt, "192.168.1.109");
        type(add, R.id.port_txt, "554");
        type(add, R.id.username_txt, "admin");
        type(add, R.id.password_txt, "patio77");
        add.findViewById(R.id.saveBtn).performClick();
        for (int i = 0; i < 6; i++) assertNull(error(add, fields[i]));
        assertTrue(error(add, R.id.channels_txt) != null);
        assertNull(device("CAMARA PATIO"));

        add.findViewById(R.id.type_btn).performClick();
        pick("CAMARA IP");
        assertEquals(View.GONE, add.findViewById(R.id.channels_wrapper).getVisibility());
        add.findViewById(R.id.saveBtn).performClick();
        // a second tap while the first save is under way adds no second device
        add.findViewById(R.id.saveBtn).performClick();
        Waits.until("the new device", add::isFinishing);
        JsonObject added = device("CAMARA PATIO");
        assertEquals("CAMARA IP", added.get("type").getAsString());
        assertEquals("HIK-VISION", added.get("brand").getAsString());
        assertEquals("IPC-0003", added.get("serie").getAsString());
        assertEquals("", added.get("channels").getAsString());
        assertEquals("s-cs", added.get("suscription_id").getAsString());

        row(list, Arrays.asList("DVR CASA", "CAMARA JARDIN", "CAMARA PATIO"), "CAMARA PATIO").findViewById(R.id.edit_btn).performClick();
        EditVideoDeviceActivity edit = Host.next(EditVideoDeviceActivity.class);
        assertEquals("CAMARA IP", ((TextView) edit.findViewById(R.id.type_btn)).getText().toString());
        assertEquals("patio77", ((EditText) edit.findViewById(R.id.password_txt)).getText().toString());
        edit.findViewById(R.id.brand_btn).performClick();
        pick("DAHUA");
        type(edit, R.id.name_txt, "camara del patio");
        edit.findViewById(R.id.saveBtn).performClick();
        Waits.until("the edited device", edit::isFinishing);
        assertEquals("DAHUA", added.get("brand").getAsString());
        assertEquals("CAMARA DEL PATIO", added.get("name").getAsString());

        // the DVR goes with its cameras
        row(list, Arrays.asList("DVR CASA", "CAMARA JARDIN", "CAMARA DEL PATIO"), "DVR CASA").performLongClick();
        VideoWallTest.dialog().findViewById(android.R.id.button1).performClick();
        row(list, Arrays.asList("CAMARA JARDIN", "CAMARA DEL PATIO"), "CAMARA JARDIN");
        assertNull(device("DVR CASA"));
        assertEquals(1, backend.store().all("video_cameras").size());
    }

    @Test
    public void aCameraIsAddedToADeviceEditedSeenOnTheWallAndDeleted() {
        ModulesActivity house = VideoWallTest.house("luis", "luis123", 0);
        ListVideoDevicesActivity list = devices(house);
        row(list, Arrays.asList("DVR CASA", "CAMARA JARDIN"), "CAMARA JARDIN").performClick();
        ListVideoCamerasActivity cameras = Host.next(ListVideoCamerasActivity.class);
        row(cameras, Arrays.asList("JARDIN"), "JARDIN");
        VideoWallTest.menuItem(cameras, R.id.action_add).performClick();
        AddVideoCameraActivity add = Host.next(AddVideoCameraActivity.class);
        add.findViewById(R.id.saveBtn).performClick();
        assertTrue(error(add, R.id.name_txt) != null && error(add, R.id.channel_txt) != null && error(add, R.id.rtsp_txt) != null);
        type(add, R.id.name_txt, "Jardín posterior");
        type(add, R.id.channel_txt, "2");
        type(add, R.id.rtsp_txt, "rtsp://admin:jardin99@192.168.1.108:554/cam/realmonitor?channel=2&subtype=0");
        type(add, R.id.zonas_txt, "3");
        add.findViewById(R.id.saveBtn).performClick();
        // a second tap while the first save is under way adds no second camera
        add.findViewById(R.id.saveBtn).performClick();
        Waits.until("the new camera", add::isFinishing);
        JsonObject added = backend.store().where("video_cameras", "channel", "2").get(1);
        assertEquals("Jardín posterior", added.get("name").getAsString());
        assertEquals("vd2", added.get("video_device_id").getAsString());
        assertEquals("s-cs", added.get("suscription_id").getAsString());
        assertEquals("554", added.get("port").getAsString());

        row(cameras, Arrays.asList("JARDIN", "Jardín posterior"), "Jardín posterior").findViewById(R.id.edit_btn).performClick();
        EditVideoCameraActivity edit = Host.next(EditVideoCameraActivity.class);
        type(edit, R.id.name_txt, "Jardín lateral");
        edit.findViewById(R.id.saveBtn).performClick();
        Waits.until("the edited camera", edit::isFinishing);
        assertEquals("JARDÍN LATERAL", added.get("name").getAsString());
        assertEquals("554", added.get("port").getAsString());
        assertEquals("IPC-0002", added.get("serie").getAsString());
        row(cameras, Arrays.asList("JARDIN", "JARDÍN LATERAL"), "JARDÍN LATERAL");

        VideoDevicesActivity wall = VideoWallTest.open(house).get();
        Waits.until("the first camera", () -> VideoWallTest.title(wall).equals("PATIO"));
        wall.findViewById(R.id.list_cameras).performClick();
        ListView picker = VideoWallTest.dialog().findViewById(R.id.list_cameras);
        assertEquals(7, picker.getAdapter().getCount());
        picker.getAdapter().getView(6, null, picker).performClick();
        Waits.until("the new camera on the wall", () -> VideoWallTest.title(wall).equals("JARDÍN LATERAL"));

        row(cameras, Arrays.asList("JARDIN", "JARDÍN LATERAL"), "JARDÍN LATERAL").performLongClick();
        VideoWallTest.dialog().findViewById(android.R.id.button1).performClick();
        row(cameras, Arrays.asList("JARDIN"), "JARDIN");
        assertNull(backend.store().find("video_cameras", added.get("_id").getAsString()));
    }

    @Test
    public void aDevicesGmailCodeIsStored() {
        ListVideoDevicesActivity list = devices(VideoWallTest.house("luis", "luis123", 0));
        row(list, Arrays.asList("DVR CASA", "CAMARA JARDIN"), "DVR CASA").findViewById(R.id.gmail_btn).performClick();
        GmailTokenActivity gmail = Host.next(GmailTokenActivity.class);
        gmail.findViewById(R.id.saveBtn).performClick();
        assertTrue(error(gmail, R.id.code_txt) != null);
        type(gmail, R.id.code_txt, " 4/0AfJohXnLq7 ");
        gmail.findViewById(R.id.saveBtn).performClick();
        Waits.until("the code to be stored", gmail::isFinishing);
        assertEquals("4/0AfJohXnLq7", device("DVR CASA").getAsJsonObject("token").get("access_token").getAsString());
    }
}
