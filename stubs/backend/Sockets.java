/*
 * Backend replacement (see Backend): the socket.io side, on which the app's shared socket
 * registers its device by user_id ("register_device" / "unregister_device") and receives the
 * events the server sends to that user ("alarma", "recordatorio", "masivo", ...).
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Sockets {
    private final SocketIOServer server;
    /** What the app emitted, in order, as "event data". */
    private final List<String> received = new ArrayList<>();

    private Sockets(SocketIOServer server) {
        this.server = server;
    }

    static Sockets start(Store store, int port) {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        Sockets sockets = new Sockets(new SocketIOServer(config));
        sockets.server.addEventListener("register_device", String.class, (client, userId, ack) -> {
            client.joinRoom(userId);
            sockets.log("register_device", userId);
        });
        sockets.server.addEventListener("unregister_device", String.class, (client, userId, ack) -> {
            client.leaveRoom(userId);
            sockets.log("unregister_device", userId);
        });
        sockets.server.addEventListener("recibido", Map.class, (client, data, ack) -> sockets.log("recibido", data));
        sockets.server.start();
        return sockets;
    }

    private synchronized void log(String event, Object data) {
        received.add(event + " " + data);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Sends an event to every device the user registered. */
    public void emitTo(String userId, String event, Map<String, ?> data) {
        server.getRoomOperations(userId).sendEvent(event, data);
    }

    /** Sends an event to every connected device. */
    public void emitAll(String event, Map<String, ?> data) {
        server.getBroadcastOperations().sendEvent(event, data);
    }

    void stop() {
        server.stop();
    }
}
