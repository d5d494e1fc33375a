/*
 * Backend replacement (see Backend): family tracking between accounts. A user asks to track
 * another by cedula ("tracking_requests", pending until the other accepts or rejects it). Each
 * user's own tracking record ("trackings") holds the last position their phone sent
 * (tracking/location); on the socket.io side a tracker's "request_current_location" is answered
 * with it as "tracking_location".
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class TrackingPaths {
    private TrackingPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        // the password (the AES text the app makes) of the signed-in user
        backend.route("tracking/enable", request -> {
            JsonObject user = request.user();
            if (!user.get("password").getAsString().equals(request.required("password"))) {
                return Backend.error("Contraseña incorrecta");
            }
            return Backend.ok();
        });
        // the users who accepted being tracked by me, with their last position
        backend.route("tracking/list", request -> {
            JsonArray trackers = new JsonArray();
            for (JsonObject accepted : accepted(store, "user_id", request.user().get("_id").getAsString())) {
                String trackedId = accepted.get("tracked_id").getAsString();
                JsonObject user = store.find("users", trackedId);
                JsonObject tracking = tracking(store, trackedId);
                JsonObject tracker = new JsonObject();
                tracker.addProperty("user_id", trackedId);
                tracker.add("nombres", user.get("nombres"));
                tracker.add("apellidos", user.get("apellidos"));
                tracker.add("avatar", user.get("avatar"));
                tracker.add("updated", tracking.get("updated"));
                tracker.add("location", tracking.get("location").deepCopy());
                trackers.add(tracker);
            }
            JsonObject answer = Backend.ok();
            answer.add("trackers", trackers);
            return answer;
        });
        // a request to track the user with that cedula, who accepts or rejects it (tracking/update)
        backend.route("tracking/add", request -> {
            String userId = request.user().get("_id").getAsString();
            List<JsonObject> found = store.where("users", "cedula", request.required("cedula"));
            if (found.isEmpty()) return Backend.error("No existe un usuario con esa cédula");
            JsonObject trackingRequest = new JsonObject();
            trackingRequest.addProperty("user_id", userId);
            trackingRequest.addProperty("tracked_id", found.get(0).get("_id").getAsString());
            trackingRequest.addProperty("status", "pending");
            trackingRequest.addProperty("created", Store.now());
            store.insert("tracking_requests", trackingRequest);
            return Backend.ok();
        });
        // the tracked user's answer to a pending request: "accept" or "reject"
        backend.route("tracking/update", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonObject trackingRequest = store.find("tracking_requests", request.required("tracking_request_id"));
            if (trackingRequest == null || !trackingRequest.get("tracked_id").getAsString().equals(userId)) {
                return Backend.error("Solicitud no encontrada");
            }
            String status = request.required("status");
            trackingRequest.addProperty("status", status);
            JsonObject answer = Backend.ok();
            answer.addProperty("message", status.equals("accept") ? "Solicitud aceptada" : "Solicitud rechazada");
            return answer;
        });
        // the users who track me, and the id my phone sends its positions under
        backend.route("tracking/me", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonArray trackers = new JsonArray();
            for (JsonObject accepted : accepted(store, "tracked_id", userId)) {
                JsonObject user = store.find("users", accepted.get("user_id").getAsString());
                JsonObject tracker = new JsonObject();
                tracker.add("user_id", user.get("_id"));
                tracker.add("nombres", user.get("nombres"));
                tracker.add("apellidos", user.get("apellidos"));
                trackers.add(tracker);
            }
            JsonObject answer = Backend.ok();
            answer.add("trackers", trackers);
            answer.add("tracking_id", tracking(store, userId).get("_id"));
            return answer;
        });
        backend.route("tracking/location", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonObject tracking = store.find("trackings", request.required("tracking_id"));
            if (tracking == null || !tracking.get("user_id").getAsString().equals(userId)) return Backend.error("Rastreo no encontrado");
            double lat = Double.parseDouble(request.required("lat"));
            double lng = Double.parseDouble(request.required("lng"));
            JsonArray location = new JsonArray();
            location.add(lng);
            location.add(lat);
            tracking.add("location", location);
            tracking.addProperty("updated", Store.now());
            return Backend.ok();
        });

        // {user_id: the tracked user, request_by: me, request_name}: answered with the last position
        backend.sockets().on("request_current_location", Map.class, (client, data, ack) -> {
            synchronized (store) {
                String trackedId = String.valueOf(data.get("user_id"));
                String requestBy = String.valueOf(data.get("request_by"));
                boolean tracks = accepted(store, "user_id", requestBy).stream()
                        .anyMatch(r -> r.get("tracked_id").getAsString().equals(trackedId));
                JsonObject tracking = tracking(store, trackedId);
                if (tracks && !tracking.get("updated").getAsString().isEmpty()) {
                    client.sendEvent("tracking_location", position(tracking));
                }
            }
        });
    }

    /** The accepted requests whose field (user_id: the tracker, tracked_id: the tracked) is the user. */
    private static List<JsonObject> accepted(Store store, String field, String userId) {
        return store.where("tracking_requests", r -> r.get(field).getAsString().equals(userId)
                && r.get("status").getAsString().equals("accept"));
    }

    /** The user's tracking record, made on first use with no position yet. */
    private static JsonObject tracking(Store store, String userId) {
        List<JsonObject> found = store.where("trackings", "user_id", userId);
        if (!found.isEmpty()) return found.get(0);
        JsonObject tracking = new JsonObject();
        tracking.addProperty("user_id", userId);
        JsonArray location = new JsonArray();
        location.add(0.0);
        location.add(0.0);
        tracking.add("location", location);
        tracking.addProperty("updated", "");
        return store.insert("trackings", tracking);
    }

    /** What "tracking_location" carries: {user_id, lat, lng, updated}. */
    private static Map<String, Object> position(JsonObject tracking) {
        Map<String, Object> position = new LinkedHashMap<>();
        position.put("user_id", tracking.get("user_id").getAsString());
        position.put("lat", tracking.getAsJsonArray("location").get(1).getAsDouble());
        position.put("lng", tracking.getAsJsonArray("location").get(0).getAsDouble());
        position.put("updated", tracking.get("updated").getAsString());
        return position;
    }
}
