/*
 * Backend replacement: the app's own server cannot be had, so this small in-process server
 * stands in for it on this machine. HTTP (com.sun.net.httpserver) on 127.0.0.1:8089 answers the
 * paths the app posts to (R.string.service_url) and serves the files under images_url,
 * audio_url and videos_url; socket.io (netty-socketio) on 127.0.0.1:8090 is R.string.socket_url.
 * Data lives in memory (Store), loaded from seed.json beside this file.
 */
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {
    public static final int HTTP_PORT = 8089;
    public static final int SOCKET_PORT = 8090;
    public static final String SEED = "stubs/backend/seed.json";

    /** One backend path: answers the parsed request with the body of the envelope. */
    public interface Route {
        JsonObject handle(Request request) throws Exception;
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Store store;
    private HttpServer http;
    private Sockets sockets;

    private Backend(Store store) {
        this.store = store;
    }

    /** Starts both servers with fresh seed data. */
    public static Backend start() throws IOException {
        Backend backend = new Backend(Store.load(System.getProperty("backend.seed", SEED)));
        // the paths, one class per area, each with a static register(Backend)
        AccountPaths.register(backend);
        AccountPaths.registerPlaces(backend);
        SuscriptionPaths.register(backend);
        UsuariosPaths.register(backend);
        HomeSecurityPaths.register(backend);
        PersonalPaths.register(backend);
        NetworkPaths.register(backend);
        BotonesPaths.register(backend);
        CameraPaths.register(backend);
        DesaparecidoPaths.register(backend);
        ChatPaths.register(backend);
        NotificationPaths.register(backend);
        VideoPaths.register(backend);
        backend.http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT), 0);
        backend.http.createContext("/", backend::serve);
        backend.http.setExecutor(Executors.newCachedThreadPool());
        backend.http.start();
        backend.sockets = Sockets.start(SOCKET_PORT);
        // areas whose paths also listen on the socket.io side
        GpsPaths.register(backend);
        TrackingPaths.register(backend);
        return backend;
    }

    public void stop() {
        // with no delay, a connection accepted in the instant the server stops is left open and
        // unanswered, and the app's request on it (no read timeout) holds its AsyncTasks for good;
        // a second's delay lets the server answer or close it
        http.stop(1);
        sockets.stop();
    }

    public Store store() {
        return store;
    }

    public Sockets sockets() {
        return sockets;
    }

    /** Paths are given as the app appends them to service_url, without the leading slash. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            byte[] file = store.file(path);
            if (file != null) {
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                exchange.sendResponseHeaders(200, head ? -1 : file.length);
                if (!head) exchange.getResponseBody().write(file);
                exchange.close();
                return;
            }
            Route route = routes.get(path);
            String prefix = path;
            while (route == null && prefix.contains("/")) {
                // catch-all paths such as desaparecidos/{id}: the route is registered as "desaparecidos/*"
                prefix = prefix.substring(0, prefix.lastIndexOf('/'));
                route = routes.get(prefix + "/*");
            }
            if (route == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            JsonObject answer;
            Request request = Request.read(exchange, path, store);
            synchronized (store) {
                answer = route.handle(request);
            }
            respond(exchange, answer);
        } catch (Request.Refused refused) {
            respond(exchange, error(refused.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, error(String.valueOf(e.getMessage())));
        }
    }

    private static void respond(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** {"status":"OK"} */
    public static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("status", "OK");
        return json;
    }

    /** {"status":"ERROR","error":text}: the app shows the text. */
    public static JsonObject error(String text) {
        JsonObject json = new JsonObject();
        json.addProperty("status", "ERROR");
        json.addProperty("error", text);
        return json;
    }

    /** Runs the backend by itself until the process is stopped. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("backend on http://127.0.0.1:" + HTTP_PORT + "/ and socket.io on :" + SOCKET_PORT);
        Thread.currentThread().join();
    }
}
