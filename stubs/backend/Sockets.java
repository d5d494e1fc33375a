/*
 * Backend replacement (see Backend): the socket.io side, on which the app's shared socket
 * registers its device by user_id ("register_device" / "unregister_device"): each user's
 * devices share a room, to which the server's events for that user go.
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

import java.util.Map;

public class Sockets {
    private final SocketIOServer server;

    private Sockets(SocketIOServer server) {
        this.server = server;
    }

    static Sockets start(int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        Sockets sockets = new Sockets(new SocketIOServer(config));
        sockets.server.addEventListener("register_device", String.class, (client, userId, ack) -> client.joinRoom(userId));
        sockets.server.addEventListener("unregister_device", String.class, (client, userId, ack) -> client.leaveRoom(userId));
        sockets.chat();
        // the GPS screens follow a subscription's devices: its room gets their "updateLocation"
        sockets.server.addEventListener("register", String.class, (client, suscriptionId, ack) -> client.joinRoom(suscriptionId));
        sockets.server.start();
        return sockets;
    }

    /**
     * The chat: a device names its user ("register_user"; the others hear "connected", and
     * "disconnected" when it goes), enters a subscription's room ("entry") and leaves it; the
     * room's other members hear its entry, leave, typing, read marks and messages ("sendMessage",
     * heard as "onMessage"). "is_onroom" asks whether a member is in the room: 1 yes, 3 no.
     */
    private void chat() {
        server.addEventListener("register_user", String.class, (client, userId, ack) -> {
            client.set("user_id", userId);
            server.getBroadcastOperations().sendEvent("connected", client, userId);
        });
        server.addDisconnectListener(client -> {
            if (client.has("user_id")) server.getBroadcastOperations().sendEvent("disconnected", client, (Object) client.get("user_id"));
        });
        server.addEventListener("entry", Map.class, (client, data, ack) -> {
            client.joinRoom(room(data));
            server.getRoomOperations(room(data)).sendEvent("entry", client, data);
        });
        server.addEventListener("leave", Map.class, (client, data, ack) -> {
            client.leaveRoom(room(data));
            server.getRoomOperations(room(data)).sendEvent("leave", client, data);
        });
        for (String event : new String[]{"typing", "stop_typing", "readed", "sendMessage"}) {
            String heard = event.equals("sendMessage") ? "onMessage" : event;
            server.addEventListener(event, Map.class, (client, data, ack) ->
                    server.getRoomOperations(room(data)).sendEvent(heard, client, data));
        }
        server.addEventListener("is_onroom", Map.class, (client, data, ack) -> {
            String userId = String.valueOf(data.get("user_id"));
            boolean in = server.getRoomOperations(room(data)).getClients().stream().anyMatch(c -> userId.equals(c.get("user_id")));
            client.sendEvent("is_onroom", in ? 1 : 3, userId);
        });
    }

    private static String room(Map<?, ?> data) {
        return "chat:" + data.get("suscription_id");
    }

    /** Whether a device of the user is connected and has named its user. */
    public boolean online(String userId) {
        return server.getAllClients().stream().anyMatch(client -> userId.equals(client.get("user_id")));
    }

    /** Sends an event to every client in a room: a user's devices (by user id), or a subscription's screens. */
    public void emitTo(String room, String event, Map<String, ?> data) {
        server.getRoomOperations(room).sendEvent(event, data);
    }

    /** Sends an event to every connected device. */
    public void emitAll(String event, Map<String, ?> data) {
        server.getBroadcastOperations().sendEvent(event, data);
    }

    /** Listens for an event whose answer needs the store (the area's paths add these). */
    <T> void on(String event, Class<T> type, DataListener<T> listener) {
        server.addEventListener(event, type, listener);
    }

    void stop() {
        server.stop();
    }
}
