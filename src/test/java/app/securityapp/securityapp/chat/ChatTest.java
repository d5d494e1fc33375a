/*
 * Exercises the chat room under Robolectric against a local backend and its socket server, which
 * are started and stopped around each test. The signed-in user reaches the room through the
 * services list, a subscription and the modules grid. A second member, u2, is simulated by its own
 * socket.io client plus plain HTTP form posts to the backend that mirror what the app sends. Tests
 * check the message list, the toolbar, dialogs and the backend's chat_messages records for
 * subscription s-cs. Teardown closes the app's socket and the second member's before stopping the
 * backend.
 */
package app.securityapp.securityapp.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.MainActivity;
import app.securityapp.securityapp.ModulesActivity;
import app.securityapp.securityapp.NotificationService;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.SuscriptionsActivity;
import app.securityapp.securityapp.Waits;
import backend.Backend;

import com.google.gson.JsonObject;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Image bytes are read once, at class load, from a path relative to the working directory. A
     * missing file throws an AssertionError during class initialisation.
     */
    private static final byte[] PHOTO = read("stubs/backend/files/images/emergencia.png");
    private Backend backend;
    /**
     * Socket of the second member, set by luis() and disconnected in teardown when a test opened
     * it.
     */
    private Socket luis;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        ((CSEDnet) RuntimeEnvironment.getApplication()).getSocket().disconnect();
        // luis is null in tests that never called luis(), so only an opened socket is closed here.
        if (luis != null) luis.disconnect();
        backend.stop();
    }

    private static byte[] read(String file) {
        try {
            return Files.readAllBytes(Paths.get(file));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Ana signs in (her device's notification service connects the socket) and opens her house's modules. */
    private static ModulesActivity modules() {
        MainActivity main = Host.signIn("ana", "ana123");
        Host.service(NotificationService.class);
        ListView services = main.findViewById(R.id.list_services);
        Waits.until("the services", () -> services.getAdapter() != null && services.getAdapter().getCount() == 7);
        // Position 0 is the service whose first subscription leads to the chat of s-cs that these
        // tests read.
        services.getAdapter().getView(0, null, services).performClick();
        RecyclerView cards = Host.next(SuscriptionsActivity.class).findViewById(R.id.reciclador);
        Waits.until("the subscriptions", () -> cards.findViewHolderForAdapterPosition(0) != null);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        return Host.next(ModulesActivity.class);
    }

    private static ChatActivity chat(ModulesActivity modules) {
        GridView grid = modules.findViewById(R.id.grid_view);
        // The chat is the fourth tile of the modules grid. Calling this again on the same modules
        // screen opens a new room activity.
        grid.getAdapter().getView(3, null, grid).performClick();
        return Host.next(ChatActivity.class);
    }

    private static RecyclerView messages(ChatActivity chat, int count) {
        // Messages live in the fragment hosted in messagesContainer. The wait needs the adapter
        // count to equal count exactly, so a test must know every message listed, including older
        // ones loaded by paging.
        ChatFragment fragment = (ChatFragment) chat.getSupportFragmentManager().findFragmentById(R.id.messagesContainer);
        Waits.until(count + " messages", () -> fragment.getRecyclerView().getAdapter().getItemCount() == count);
        return fragment.getRecyclerView();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolls first because a RecyclerView binds holders only for positions in view; the wait
        // covers the layout pass that follows.
        list.scrollToPosition(position);
        Waits.until("message " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String toolbar(ChatActivity chat, int id) {
        // Title, subtitle and the typing label sit in the action bar's custom view, not in the
        // activity layout.
        return ((TextView) chat.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    private List<JsonObject> stored() {
        // This room's stored messages in store order. Tests index them by position, where 0 and 1
        // are the two present at start.
        return backend.store().where("chat_messages", "suscription_id", "s-cs");
    }

    /** Luis's phone, as a second device in the room: its own socket, named as his. */
    private Socket luis() throws Exception {
        IO.Options options = new IO.Options();
        // forceNew gives this client its own connection instead of sharing a manager with the
        // app's socket in the same JVM. It registers as u2 and then enters the room with the
        // payload from room.
        options.forceNew = true;
        luis = IO.socket(RuntimeEnvironment.getApplication().getString(R.string.socket_url), options);
        luis.connect();
        luis.emit("register_user", "u2");
        luis.emit("entry", room("u2"));
        return luis;
    }

    private static JSONObject room(String userId) throws Exception {
        // Room payload naming the subscription, the sender's id and a display name. Callers put
        // more fields onto the returned object, since put returns it.
        return new JSONObject().put("suscription_id", "s-cs").put("user_id", userId).put("name", "LUIS MORA");
    }

    /** What Luis's phone posts to the backend (a form, as Volley sends it). */
    private static JSONObject post(String path, String... fields) throws Exception {
        // The fixed credentials and subscription always lead the form. Fields come in name and
        // value pairs, and only values are URL-encoded: ("msg", "Ya voy") appends &msg=Ya+voy.
        StringBuilder form = new StringBuilder("user_id=u2&token=tok-luis&suscription_id=s-cs");
        for (int i = 0; i < fields.length; i += 2) {
            form.append('&').append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                RuntimeEnvironment.getApplication().getString(R.string.service_url) + path).openConnection();
        // setDoOutput makes the request a POST with the form as its body. The reply is read whole
        // and parsed as JSON, so an error status throws from getInputStream.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Luis's phone stores a message, then tells the room, as ChatActivity does. */
    private void luisSends(String... fields) throws Exception {
        // The stored message comes back under message. Its _id and the listed fields are copied
        // onto the room payload, so the app hears the same message the store has. getString fails
        // when any of those keys is absent.
        JSONObject sent = post("chat/messages/send", fields).getJSONObject("message");
        JSONObject told = room("u2").put("id", sent.getString("_id"));
        for (String key : new String[]{"tipo", "msg", "image", "created_at", "readed", "received"}) told.put(key, sent.getString(key));
        luis.emit("sendMessage", told);
    }

    @Test
    public void aTextAPhotoAndAVoiceNoteAreSentStoredAndListed() throws Exception {
        ModulesActivity modules = modules();
        ChatActivity chat = chat(modules);
        assertEquals("Mi casa", toolbar(chat, R.id.toolbar_title));
        // Two messages are present at start, newest at position 0: the user's own reply, then the
        // other member's.
        RecyclerView list = messages(chat, 2);
        assertEquals("Gracias Luis, ¿todo en orden?", text(row(list, 0), R.id.myMessage));
        assertEquals("LUIS MORA", text(row(list, 1), R.id.your_name));

        ((EditText) chat.findViewById(R.id.message)).setText("Llego a las ocho");
        chat.findViewById(R.id.sendBtn).performClick();
        assertEquals("Llego a las ocho", text(row(messages(chat, 3), 0), R.id.myMessage));

        // the camera app answers with its picture, written where the app asked
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The photo button starts an image capture for a result. The test registers PHOTO at the
        // EXTRA_OUTPUT uri the app chose and replies RESULT_OK with no data, so the picture can
        // only come from that uri.
        chat.findViewById(R.id.photo).performClick();
        Intent camera = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri picture = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Shadows.shadowOf(chat.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PHOTO));
        Shadows.shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        View photo = row(messages(chat, 4), 0);
        assertEquals(View.VISIBLE, photo.findViewById(R.id.image_layout1).getVisibility());
        // The loading indicator hides once the image fetched from the backend has loaded.
        Waits.until("the photo from images_url", () -> photo.findViewById(R.id.image_loading1).getVisibility() == View.GONE);

        // the empty field's button records: the cue sound, then the microphone until the second tap
        DataSource cue = DataSource.toDataSource("android.resource://" + chat.getPackageName() + "/" + R.raw.plucky);
        // Durations are faked per source: the cue sound reports 100 ms and anything else 3000 ms,
        // which the app shows as 00:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(cue) ? 100 : 3000, 0));
        chat.findViewById(R.id.sendBtn).performClick();
        // record_state turns 1 once recording has started; the private field is read by
        // reflection.
        Waits.until("the recording", () -> ReflectionHelpers.getField(chat, "record_state").equals(1));
        // the microphone writes the voice note where the recorder was told to
        byte[] voice = "#!AMR\nnota de voz".getBytes(StandardCharsets.UTF_8);
        // The test writes the note itself to the path held in the static mFileName, and the second
        // tap then stops and sends it.
        Files.write(Paths.get((String) ReflectionHelpers.getStaticField(ChatActivity.class, "mFileName")), voice);
        chat.findViewById(R.id.sendBtn).performClick();
        assertEquals("00:03", text(row(messages(chat, 5), 0), R.id.audio_time1));

        List<JsonObject> stored = stored();
        assertEquals(5, stored.size());
        assertEquals("Llego a las ocho", stored.get(2).get("msg").getAsString());
        assertEquals("image", stored.get(3).get("tipo").getAsString());
        assertTrue(backend.store().file("images/" + stored.get(3).get("image").getAsString()) != null);
        assertEquals("00:03", stored.get(4).get("duration").getAsString());
        assertEquals("nota de voz", new String(backend.store().file("audios/" + stored.get(4).get("audio").getAsString()),
                StandardCharsets.UTF_8).substring(6));

        // the room opened again lists them, newest first
        RecyclerView again = messages(chat(modules), 5);
        assertEquals("00:03", text(row(again, 0), R.id.audio_time1));
        assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.image_layout1).getVisibility());
        assertEquals("Llego a las ocho", text(row(again, 2), R.id.myMessage));
    }

    @Test
    public void aSecondAccountIsSeenTypingItsPhotoArrivesAndBothSidesMarkTheirReading() throws Exception {
        // Events heard by the second socket are kept as strings in a thread-safe list, because
        // socket callbacks run off the test thread.
        List<String> heard = new CopyOnWriteArrayList<>();
        luis().on("readed", args -> heard.add("readed " + args[0])).on("entry", args -> heard.add("entry " + args[0]));
        // The second member is online before the app opens the room, so the subtitle lists both
        // members.
        Waits.until("Luis's phone", () -> backend.sockets().online("u2"));
        ModulesActivity modules = modules();
        ChatActivity chat = chat(modules);
        RecyclerView list = messages(chat, 2);
        Waits.until("the members online", () -> toolbar(chat, R.id.toolbar_subtitle).equals("ANA, LUIS"));

        // the members dialog: Maria is not connected
        Shadows.shadowOf(chat).clickMenuItem(R.id.action_users);
        ListView members = ShadowDialog.getLatestDialog().findViewById(R.id.list_users);
        // The third member's row is built, and its status icon is checked against the offline
        // drawable through the resource id its bitmap was created from.
        View maria = members.getAdapter().getView(2, null, members);
        assertEquals("MARIA LOPEZ", text(maria, R.id.name));
        BitmapDrawable status = (BitmapDrawable) ((ImageView) maria.findViewById(R.id.status)).getDrawable();
        assertEquals(R.drawable.status_offline, ((ShadowBitmap) Shadow.extract(status.getBitmap())).getCreatedFromResId());

        // args[0] is the payload as text, so a quoted "u1" finds the app's own entry. The typing
        // event is emitted only after that entry, so the app is in the room when it arrives.
        Waits.until("Ana in the room", () -> heard.stream().anyMatch(event -> event.startsWith("entry") && event.contains("\"u1\"")));
        luis.emit("typing", room("u2"));
        Waits.until("Luis typing", () -> toolbar(chat, R.id.typing).equals("LUIS MORA está escribiendo..."));

        // The MIME encoder splits the Base64 into lines; post's URL-encoding carries those breaks
        // through the form.
        luisSends("tipo", "image", "msg", "El patio", "image", Base64.getMimeEncoder().encodeToString(PHOTO), "image_filename", "patio.png");
        View photo = row(messages(chat, 3), 0);
        assertEquals("LUIS MORA", text(photo, R.id.image2_name));
        assertEquals("El patio", text(photo, R.id.image_msg2));
        Waits.until("Luis's photo from images_url", () -> photo.findViewById(R.id.image_loading2).getVisibility() == View.GONE);
        // Ana's phone tells the room it read Luis's messages
        Waits.until("Ana's read mark", () -> heard.stream().anyMatch(event -> event.startsWith("readed") && event.contains("\"u2\"")));

        // a read mark of another subscription reaches Ana's phone first: it blocks none of this room's
        backend.sockets().emitTo("u1", "readed", java.util.Map.of("suscription_id", "s-ls", "user_id", "u1"));
        // Luis's phone tells the room it read Ana's: her tick turns double, and her phone says so to the backend
        luis.emit("readed", new JSONObject().put("suscription_id", "s-cs").put("user_id", "u1"));
        // Entry 1 is the user's own message. It turns readed in the store after the app reports
        // it, and the tick then shows the double-check drawable.
        Waits.until("Ana's messages read", () -> stored().get(1).get("readed").getAsBoolean());
        ImageView checked = row(list, 1).findViewById(R.id.checked);
        Waits.until("the double tick", () -> checked.getDrawable() instanceof BitmapDrawable
                && ((ShadowBitmap) Shadow.extract(((BitmapDrawable) checked.getDrawable()).getBitmap())).getCreatedFromResId()
                == R.drawable.ic_done_all_black_18dp);

        // Ana leaves the room and comes back: Luis's next message shows once, in the room she is in
        android.app.Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy run by hand so the first room activity leaves before a new one
        // opens. An exact count of 4 then shows the next message is listed once.
        device.callActivityOnPause(chat);
        device.callActivityOnStop(chat);
        device.callActivityOnDestroy(chat);
        ChatActivity again = chat(modules);
        messages(again, 3);
        luisSends("tipo", "text", "msg", "¿Me escuchas?");
        assertEquals("¿Me escuchas?", text(row(messages(again, 4), 0), R.id.yourMessage));

        // a photo told without a text field shows with no caption
        JSONObject bare = post("chat/messages/send", "tipo", "image", "image", Base64.getMimeEncoder().encodeToString(PHOTO),
                "image_filename", "patio.png").getJSONObject("message");
        luis.emit("sendMessage", room("u2").put("id", bare.getString("_id")).put("tipo", "image")
                .put("image", bare.getString("image")).put("created_at", bare.getString("created_at")));
        assertEquals(View.GONE, row(messages(again, 5), 0).findViewById(R.id.image_msg2).getVisibility());

        // the list's view made again: it fetches what was stored meanwhile and hears what comes next
        ChatFragment fragment = (ChatFragment) again.getSupportFragmentManager().findFragmentById(R.id.messagesContainer);
        // Detaching drops the fragment's view while the activity stays. The message posted
        // meanwhile goes only to the store, so it shows after attach only if the rebuilt view
        // fetches from the backend; the next socket message shows live updates still arrive.
        again.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        post("chat/messages/send", "tipo", "text", "msg", "Ya voy");
        again.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        assertEquals("Ya voy", text(row(messages(again, 6), 0), R.id.yourMessage));
        luisSends("tipo", "text", "msg", "Abre la puerta");
        assertEquals("Abre la puerta", text(row(messages(again, 7), 0), R.id.yourMessage));
    }

    @Test
    public void anEmptyTextIsNotSentAnAddressBecomesALinkAndOlderPagesLoadAtTheEnd() {
        // 23 copies of the second starting message make 25 in the store. The first page lists 20
        // with Aviso 23 on top, and scrolling to row 19 loads the other 5, the oldest at 24.
        for (int i = 1; i <= 23; i++) {
            JsonObject message = stored().get(1).deepCopy();
            message.addProperty("msg", "Aviso " + i);
            backend.store().insert("chat_messages", message);
        }
        ChatActivity chat = chat(modules());
        RecyclerView list = messages(chat, 20);
        assertEquals("Aviso 23", text(row(list, 0), R.id.myMessage));
        list.scrollToPosition(19);
        assertEquals("Buenas noches, revisé las cámaras del patio", text(row(messages(chat, 25), 24), R.id.yourMessage));

        EditText message = chat.findViewById(R.id.message);
        // A blank text is not sent: the field keeps its spaces, the button stays enabled and the
        // store still holds 25.
        message.setText("   ");
        chat.findViewById(R.id.sendBtn).performClick();
        assertEquals("   ", message.getText().toString());
        assertTrue(chat.findViewById(R.id.sendBtn).isEnabled());
        assertEquals(25, stored().size());

        // A message containing a URL is listed as a link row showing its host and stored with tipo
        // link. Tapping it starts an ACTION_VIEW intent with the full address.
        message.setText("Vean https://www.ecu911.gob.ec/alertas");
        chat.findViewById(R.id.sendBtn).performClick();
        RecyclerView links = messages(chat, 26);
        Waits.until("the link's host", () -> text(row(links, 0), R.id.link_host).equals("www.ecu911.gob.ec"));
        row(links, 0).findViewById(R.id.link_wrapper).performClick();
        Intent browser = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.ecu911.gob.ec/alertas", browser.getDataString());
        assertEquals("link", stored().get(25).get("tipo").getAsString());

        // a send the backend refuses (her session ended there) leaves the button usable
        backend.store().find("users", "u1").addProperty("token", "caducado");
        message.setText("¿Siguen ahí?");
        chat.findViewById(R.id.sendBtn).performClick();
        Waits.until("the button usable again", () -> chat.findViewById(R.id.sendBtn).isEnabled());
    }
}
