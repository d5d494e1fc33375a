/*
 * Backend replacement (see Backend): the broadcasts ("masivos") the authorities send to every
 * device, kept in "massive_notifications" and listed newest first. The authorities' side is not
 * the app's: send(...) stands in for it (tests call it; so can whoever runs the backend).
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NotificationPaths {
    private NotificationPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("notifications/massive/list", request -> {
            request.user();
            List<JsonObject> broadcasts = store.where("massive_notifications", broadcast -> true);
            Collections.reverse(broadcasts);
            JsonObject answer = Backend.ok();
            answer.add("notifications", Store.array(broadcasts));
            return answer;
        });
    }

    /** Stores a broadcast without media files and emits it as "masivo" to every connected device. */
    public static JsonObject send(Backend backend, String tipo, String title, String mensaje, String cargo) {
        JsonObject broadcast = new JsonObject();
        broadcast.addProperty("tipo", tipo);
        broadcast.addProperty("title", title);
        broadcast.addProperty("mensaje", mensaje);
        broadcast.addProperty("cargo", cargo);
        for (String key : new String[]{"image_filename", "sound_filename", "video_filename"}) broadcast.addProperty(key, "");
        broadcast.addProperty("created", Store.now());
        backend.store().insert("massive_notifications", broadcast);
        Map<String, String> masivo = new HashMap<>();
        masivo.put("title", title);
        masivo.put("message", mensaje);
        masivo.put("cargo", cargo);
        masivo.put("emergency_id", broadcast.get("_id").getAsString());
        backend.sockets().emitAll("masivo", masivo);
        return broadcast;
    }
}
