/*
 * Backend replacement (see Backend): the GPS trackers of a subscription (modules "gps" of VS and
 * SS). A tracker reports its position on the socket.io side ("updateLocation" with its code, as a
 * tracker gateway sends it): the position is kept as the device's last one and in its history,
 * and relayed to the subscription's room, where the GPS screens listen. Commands sent to a device
 * are kept in its log.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GpsPaths {
    /** km/h above which a position enters the speed report: the app's speed alarm command sets 090. */
    static final double SPEED_LIMIT = 90;

    private GpsPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("devices/list", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject answer = Backend.ok();
            answer.add("devices", Store.array(store.where("devices", "suscription_id", suscription.get("_id").getAsString())));
            return answer;
        });
        // code (IMEI), name, phone, type V/P/A; a person's is_kid, born and genero
        backend.route("devices/add", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            String code = request.required("code");
            if (!store.where("devices", "code", code).isEmpty()) return Backend.error("El dispositivo ya está registrado");
            JsonObject device = new JsonObject();
            device.addProperty("suscription_id", suscription.get("_id").getAsString());
            device.addProperty("code", code);
            // the password trackers leave the factory with, until reset_password changes it
            device.addProperty("pass", "123456");
            device.addProperty("name", request.required("name"));
            device.addProperty("type", request.required("type"));
            device.addProperty("phone", request.required("phone"));
            device.addProperty("is_kid", Boolean.parseBoolean(request.text("is_kid")));
            device.addProperty("born", request.text("born"));
            device.addProperty("genero", request.text("genero"));
            device.addProperty("speed", 0);
            device.addProperty("created", Store.now());
            store.insert("devices", device);
            return Backend.ok();
        });
        // looked up by code: a push names the device by the code its tracker reports
        backend.route("devices/get", request -> {
            List<JsonObject> found = store.where("devices", "code", request.required("device_id"));
            if (found.isEmpty()) return Backend.error("Dispositivo no encontrado");
            JsonObject device = visible(store, request, found.get(0)).deepCopy();
            if (!device.has("location")) device.add("location", location(0, 0));
            JsonObject answer = Backend.ok();
            answer.add("device", device);
            return answer;
        });
        backend.route("devices/send/command", request -> {
            JsonObject device = device(store, request);
            JsonObject log = new JsonObject();
            log.addProperty("device_id", device.get("_id").getAsString());
            log.addProperty("user_id", request.text("user_id"));
            log.addProperty("action", request.required("action"));
            log.addProperty("description", request.required("texto"));
            log.addProperty("created", Store.now());
            store.insert("device_logs", log);
            return Backend.ok();
        });
        // newest first
        backend.route("devices/logs", request -> {
            List<JsonObject> logs = store.where("device_logs", "device_id", device(store, request).get("_id").getAsString());
            logs.sort(Comparator.comparing((JsonObject log) -> log.get("created").getAsString()).reversed());
            JsonObject answer = Backend.ok();
            answer.add("logs", Store.array(logs));
            return answer;
        });
        // the positions of a day ("fecha" yyyy-MM-dd), in time order
        backend.route("devices/history", request -> {
            String day = request.required("fecha");
            JsonArray locations = new JsonArray();
            for (JsonObject position : positions(store, device(store, request), day)) {
                JsonObject point = new JsonObject();
                point.add("lat", position.get("lat"));
                point.add("lng", position.get("lng"));
                point.addProperty("hora", position.get("created").getAsString().substring(11));
                point.addProperty("speed", position.get("speed").getAsString());
                locations.add(point);
            }
            JsonObject answer = Backend.ok();
            answer.add("locations", locations);
            return answer;
        });
        // the positions over the speed limit in a year, or in one of its months ("0": all of them)
        backend.route("devices/reporte/velocidades", request -> {
            int month = Integer.parseInt(request.required("month"));
            String period = request.required("year") + (month == 0 ? "" : String.format("-%02d", month));
            JsonArray velocidades = new JsonArray();
            for (JsonObject position : positions(store, device(store, request), period)) {
                if (position.get("speed").getAsDouble() <= SPEED_LIMIT) continue;
                JsonObject record = new JsonObject();
                record.add("device_id", position.get("device_id"));
                record.add("fecha", position.get("created"));
                record.add("speed", position.get("speed"));
                velocidades.add(record);
            }
            JsonObject answer = Backend.ok();
            answer.add("velocidades", velocidades);
            return answer;
        });

        // a tracker's report: {device_id: its code, lat, lng, speed, created}
        backend.sockets().on("updateLocation", Map.class, (client, data, ack) -> {
            synchronized (store) {
                List<JsonObject> found = store.where("devices", "code", String.valueOf(data.get("device_id")));
                if (found.isEmpty()) return;
                JsonObject device = found.get(0);
                double lat = Double.parseDouble(String.valueOf(data.get("lat")));
                double lng = Double.parseDouble(String.valueOf(data.get("lng")));
                double speed = Double.parseDouble(String.valueOf(data.get("speed")));
                String created = data.containsKey("created") ? String.valueOf(data.get("created")) : Store.now();
                device.add("location", location(lat, lng));
                device.addProperty("speed", speed);
                device.addProperty("created", created);
                JsonObject position = new JsonObject();
                position.addProperty("device_id", device.get("_id").getAsString());
                position.addProperty("lat", lat);
                position.addProperty("lng", lng);
                position.addProperty("speed", speed);
                position.addProperty("created", created);
                store.insert("device_positions", position);
                Map<String, Object> relayed = new LinkedHashMap<>();
                relayed.put("device_id", device.get("code").getAsString());
                relayed.put("lat", lat);
                relayed.put("lng", lng);
                relayed.put("speed", speed);
                relayed.put("created", created);
                backend.sockets().emitTo(device.get("suscription_id").getAsString(), "updateLocation", relayed);
            }
        });
    }

    private static JsonObject location(double lat, double lng) {
        JsonObject location = new JsonObject();
        location.addProperty("lat", lat);
        location.addProperty("lng", lng);
        return location;
    }

    /** The device of the request's "device_id" (its _id), if its subscription is the user's. */
    private static JsonObject device(Store store, Request request) {
        JsonObject device = store.find("devices", request.required("device_id"));
        if (device == null) throw new Request.Refused("Dispositivo no encontrado");
        return visible(store, request, device);
    }

    private static JsonObject visible(Store store, Request request, JsonObject device) {
        SuscriptionPaths.visible(store, request, device.get("suscription_id").getAsString());
        return device;
    }

    /** The device's positions whose time starts with the period (a day, month or year), in time order. */
    private static List<JsonObject> positions(Store store, JsonObject device, String period) {
        List<JsonObject> positions = store.where("device_positions", p -> p.get("device_id").getAsString()
                .equals(device.get("_id").getAsString()) && p.get("created").getAsString().startsWith(period));
        positions.sort(Comparator.comparing((JsonObject p) -> p.get("created").getAsString()));
        return positions;
    }
}
