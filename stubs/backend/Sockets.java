/*
 * Backend replacement (see Backend): the socket.io side, on which the app's shared socket
 * registers its device by user_id ("register_device" / "unregister_device"): each user's
 * devices share a room, to which the server's events for that user go.
 */
package backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.listener.DataListener;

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
        // the GPS screens follow a subscription's devices: its room gets their "updateLocation"
        sockets.server.addEventListener("register", String.class, (client, suscriptionId, ack) -> client.joinRoom(suscriptionId));
        sockets.server.start();
        return sockets;
    }

    /** Listens for an event whose answer needs the store (the area's paths add these). */
    <T> void on(String event, Class<T> type, DataListener<T> listener) {
        server.addEventListener(event, type, listener);
    }

    /** Sends an event to every client in a room (a user's devices, or a subscription's screens). */
    void emit(String room, String event, Object data) {
        server.getRoomOperations(room).sendEvent(event, data);
    }

    void stop() {
        server.stop();
    }
}
