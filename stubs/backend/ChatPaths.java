/*
 * Backend replacement (see Backend): the chat room of each subscription. Its members are the
 * client and the users given access; its messages are kept in "chat_messages", oldest first, and
 * the photos and voice notes sent are kept as files served under images/ and audios/. The room's
 * live events go over the socket (Sockets).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ChatPaths {
    private ChatPaths() {}

    /** An address in a text: its host is the link's host. */
    private static final Pattern LINK = Pattern.compile("(?:https?://|(?=www\\.))([^/\\s]+)\\S*", Pattern.CASE_INSENSITIVE);

    static void register(Backend backend) {
        Store store = backend.store();
        // the room's title and members, each online while a device of theirs is connected
        backend.route("chat/load", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonArray users = new JsonArray();
            for (String id : members(suscription)) {
                JsonObject user = store.find("users", id);
                JsonObject member = new JsonObject();
                member.addProperty("_id", id);
                member.addProperty("nombres", user.get("nombres").getAsString());
                member.addProperty("apellidos", user.get("apellidos").getAsString());
                member.addProperty("is_online", backend.sockets().online(id));
                users.add(member);
            }
            JsonObject answer = Backend.ok();
            answer.addProperty("suscription", suscription.get("description").getAsString());
            answer.add("users", users);
            return answer;
        });
        // newest first: "limit" messages after the newest "skip"
        backend.route("chat/messages/list", request -> {
            List<JsonObject> messages = store.where("chat_messages", "suscription_id",
                    SuscriptionPaths.visible(store, request).get("_id").getAsString());
            Collections.reverse(messages);
            int from = Math.min(Integer.parseInt(request.required("skip")), messages.size());
            int to = Math.min(from + Integer.parseInt(request.required("limit")), messages.size());
            JsonObject answer = Backend.ok();
            answer.add("messages", Store.array(messages.subList(from, to)));
            return answer;
        });
        // a text (one with an address is a link to its host), a photo or a voice note (Base64)
        backend.route("chat/messages/send", request -> {
            JsonObject user = request.user();
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            String tipo = request.required("tipo");
            byte[] file = null;
            Matcher link = LINK.matcher(request.text("msg"));
            if (tipo.equals("text")) {
                if (request.text("msg").trim().isEmpty()) return Backend.error("Escriba un mensaje");
                if (link.find()) tipo = "link";
            } else if (tipo.equals("image") || tipo.equals("audio")) {
                file = Base64.getMimeDecoder().decode(request.required(tipo));
            } else {
                return Backend.error("Tipo de mensaje no válido");
            }
            JsonObject message = new JsonObject();
            message.addProperty("suscription_id", suscription.get("_id").getAsString());
            message.addProperty("user_id", user.get("_id").getAsString());
            message.addProperty("fullname", user.get("fullname").getAsString());
            message.addProperty("tipo", tipo);
            message.addProperty("msg", tipo.equals("audio") ? "" : request.text("msg"));
            message.addProperty("image", "");
            message.addProperty("audio", "");
            message.addProperty("duration", tipo.equals("audio") ? request.text("duration") : "");
            message.addProperty("link_host", tipo.equals("link") ? link.group(1) : "");
            for (String key : new String[]{"link_image", "link_title", "link_description"}) message.addProperty(key, "");
            message.addProperty("created_at", Store.now());
            message.addProperty("readed", false);
            message.addProperty("received", false);
            store.insert("chat_messages", message);
            if (file != null) {
                String sent = request.text(tipo.equals("image") ? "image_filename" : "filename");
                String name = "chat-" + message.get("_id").getAsString() + (sent.contains(".") ? sent.substring(sent.lastIndexOf('.')) : "");
                store.putFile((tipo.equals("image") ? "images/" : "audios/") + name, file);
                message.addProperty(tipo, name);
            }
            JsonObject answer = Backend.ok();
            answer.add("message", message.deepCopy());
            return answer;
        });
        // the user's messages in the room have been read: told so by the room, the device says it here
        backend.route("chat/messages/read", request -> {
            String userId = request.user().get("_id").getAsString();
            for (JsonObject message : store.where("chat_messages", "suscription_id",
                    SuscriptionPaths.visible(store, request).get("_id").getAsString())) {
                if (!message.get("user_id").getAsString().equals(userId)) continue;
                message.addProperty("readed", true);
                message.addProperty("received", true);
            }
            return Backend.ok();
        });
        // one message, to a member of its room (the app asks until a link has its host)
        backend.route("chat/messages/*", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonObject message = store.find("chat_messages", request.path.substring("chat/messages/".length()));
            JsonObject suscription = message == null ? null : store.find("suscriptions", message.get("suscription_id").getAsString());
            if (suscription == null || !members(suscription).contains(userId)) return Backend.error("Mensaje no encontrado");
            JsonObject answer = Backend.ok();
            answer.add("message", message.deepCopy());
            return answer;
        });
    }

    /** The client, then the users with access. */
    static List<String> members(JsonObject suscription) {
        List<String> members = new ArrayList<>();
        members.add(suscription.get("client_id").getAsString());
        for (JsonElement entry : suscription.getAsJsonArray("usuarios")) {
            members.add(entry.getAsJsonObject().get("usuario_id").getAsString());
        }
        return members;
    }
}
