/*
 * Backend replacement (see Backend): the video wall and its devices. A subscription's video
 * devices (DVR or IP camera, with the credentials the app builds playback URLs from) and their
 * cameras (channels), the IoT actuators shown beside a camera, the actions sent to them, the
 * alerts raised from a camera and the voice notes sent to its speaker.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;

/**
 * Registers the video and iot routes over the store's video_devices, video_cameras and iot_devices
 * collections, and records alerts, voice notes and actions in video_alerts, camera_sounds and
 * iot_actions. Each route ties its record to a subscription through SuscriptionPaths.visible.
 * device and camera load a record by id, refuse a missing one and then pass its suscription_id to
 * SuscriptionPaths.visible before the route uses it. A camera copies its device's port and serial
 * when it is created, and deleting a device removes its cameras first. Locations are stored as
 * [lng, lat]. iot/action accepts either an IoT device id, which then needs the user's stored
 * password, or, for EMITIR alone, an id that some camera holds as its sound_id; in both cases the
 * action is only recorded. The gmail token route stores the pasted code itself as access_token,
 * with an empty refresh token and an expiry one hour ahead.
 */
final class VideoPaths {
    private VideoPaths() {}

    private static final List<String> ALERTS = Arrays.asList("sospechozo", "medica", "vehiculo", "incendio",
            "alarma_comunitaria", "robo");
    /** What the device form sends, on add and on update. */
    private static final String[] DEVICE_FIELDS = {"type", "brand", "serie", "name", "ip", "port", "username", "password"};

    static void register(Backend backend) {
        Store store = backend.store();
        // the wall: every camera of the subscription with its device, whose credentials build the playback URLs
        backend.route("video/cameras/list", request -> {
            String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
            JsonArray cameras = new JsonArray();
            for (JsonObject camera : store.where("video_cameras", "suscription_id", suscriptionId)) {
                JsonObject item = camera.deepCopy();
                item.add("video_device", store.find("video_devices", camera.get("video_device_id").getAsString()).deepCopy());
                cameras.add(item);
            }
            JsonObject answer = Backend.ok();
            answer.add("cameras", cameras);
            return answer;
        });
        backend.route("video/devices/list", request -> {
            String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
            JsonObject answer = Backend.ok();
            answer.add("video_devices", Store.array(store.where("video_devices", "suscription_id", suscriptionId)));
            return answer;
        });
        backend.route("video/devices/add", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject device = new JsonObject();
            device.addProperty("user_id", request.user().get("_id").getAsString());
            device.addProperty("suscription_id", suscription.get("_id").getAsString());
            for (String key : DEVICE_FIELDS) {
                device.addProperty(key, request.required(key));
            }
            device.addProperty("channels", request.text("channels"));
            device.addProperty("email", "");
            device.addProperty("created_at", Store.now());
            store.insert("video_devices", device);
            return Backend.ok();
        });
        backend.route("video/devices/update", request -> {
            JsonObject device = device(store, request, request.required("id"));
            for (String key : DEVICE_FIELDS) {
                device.addProperty(key, request.required(key));
            }
            return Backend.ok();
        });
        // a device goes with its cameras
        backend.route("video/devices/delete", request -> {
            JsonObject device = device(store, request, request.required("id"));
            for (JsonObject camera : store.where("video_cameras", "video_device_id", device.get("_id").getAsString())) {
                store.all("video_cameras").remove(camera);
            }
            store.all("video_devices").remove(device);
            return Backend.ok();
        });
        // the authorization code the user copied from Google, kept as the device's token
        backend.route("video/devices/gmail/token", request -> {
            JsonObject device = device(store, request, request.required("device_id"));
            JsonObject token = new JsonObject();
            token.addProperty("access_token", request.required("code"));
            token.addProperty("token_type", "Bearer");
            token.addProperty("scope", "https://www.googleapis.com/auth/gmail.readonly");
            token.addProperty("refresh_token", "");
            token.addProperty("expiry_date", LocalDateTime.now().plusHours(1)
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            device.add("token", token);
            return Backend.ok();
        });
        backend.route("video/devices/cameras", request -> {
            JsonObject device = device(store, request, request.required("video_device_id"));
            JsonObject answer = Backend.ok();
            answer.add("cameras", Store.array(store.where("video_cameras", "video_device_id", device.get("_id").getAsString())));
            return answer;
        });
        // a channel of the device; it takes the device's port and serial until it is edited
        backend.route("video/cameras/add", request -> {
            JsonObject device = device(store, request, request.required("video_device_id"));
            if (!device.get("suscription_id").getAsString().equals(request.required("suscription_id"))) {
                return Backend.error("El dispositivo no pertenece a la suscripción");
            }
            JsonObject camera = new JsonObject();
            camera.addProperty("user_id", request.user().get("_id").getAsString());
            camera.addProperty("suscription_id", device.get("suscription_id").getAsString());
            camera.addProperty("video_device_id", device.get("_id").getAsString());
            camera.addProperty("name", request.required("name"));
            camera.addProperty("channel", request.required("channel"));
            camera.addProperty("port", device.get("port").getAsString());
            camera.addProperty("rtsp", request.required("rtsp"));
            camera.addProperty("zonas", request.text("zonas"));
            camera.addProperty("serie", device.get("serie").getAsString());
            camera.addProperty("sound_id", "");
            camera.addProperty("created_at", Store.now());
            store.insert("video_cameras", camera);
            return Backend.ok();
        });
        // the app sends the alarm sound's code as "sound"; the lists give it back as "sound_id"
        backend.route("video/cameras/update", request -> {
            JsonObject camera = camera(store, request, request.required("id"));
            for (String key : new String[]{"name", "channel", "rtsp"}) {
                camera.addProperty(key, request.required(key));
            }
            for (String key : new String[]{"port", "zonas", "serie"}) {
                camera.addProperty(key, request.text(key));
            }
            camera.addProperty("sound_id", request.text("sound"));
            return Backend.ok();
        });
        backend.route("video/cameras/delete", request -> {
            JsonObject camera = camera(store, request, request.required("id"));
            store.all("video_cameras").remove(camera);
            return Backend.ok();
        });
        backend.route("video/cameras/location", request -> {
            JsonObject camera = camera(store, request, request.required("video_camera_id"));
            JsonArray location = new JsonArray();
            location.add(Double.parseDouble(request.required("lng")));
            location.add(Double.parseDouble(request.required("lat")));
            camera.add("location", location);
            return Backend.ok();
        });
        backend.route("video/cameras/sound", request -> {
            camera(store, request, request.required("video_camera_id")).addProperty("sound_id", request.required("sound_id"));
            return Backend.ok();
        });
        // an alert raised from a camera of the subscription, kept for the company's monitoring
        backend.route("video/alertar", request -> {
            String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
            JsonObject camera = store.find("video_cameras", request.required("camera_id"));
            if (camera == null || !camera.get("suscription_id").getAsString().equals(suscriptionId)
                    || !camera.get("video_device_id").getAsString().equals(request.required("device_id"))) {
                return Backend.error("Cámara no encontrada");
            }
            if (!ALERTS.contains(request.required("type"))) return Backend.error("Tipo de alerta no válido");
            JsonObject alert = new JsonObject();
            alert.addProperty("suscription_id", suscriptionId);
            alert.addProperty("device_id", request.text("device_id"));
            alert.addProperty("camera_id", camera.get("_id").getAsString());
            alert.addProperty("type", request.text("type"));
            alert.addProperty("user_id", request.text("user_id"));
            alert.addProperty("created_at", Store.now());
            store.insert("video_alerts", alert);
            return Backend.ok();
        });
        // a voice note for the camera's speaker: base64 3GP as the app records it
        backend.route("iot/send/sound", request -> {
            JsonObject camera = camera(store, request, request.required("video_camera_id"));
            JsonObject sound = new JsonObject();
            sound.addProperty("video_camera_id", camera.get("_id").getAsString());
            sound.addProperty("user_id", request.text("user_id"));
            sound.addProperty("filename", request.required("filename"));
            sound.addProperty("audio", request.required("audio").replaceAll("\\s", ""));
            sound.addProperty("created_at", Store.now());
            store.insert("camera_sounds", sound);
            return Backend.ok();
        });
        registerIot(backend);
    }

    private static void registerIot(Backend backend) {
        Store store = backend.store();
        // with device_camera_id (one camera on the wall), only the actuators tied to that camera
        backend.route("iot/list", request -> {
            String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
            String cameraId = request.text("device_camera_id");
            JsonObject answer = Backend.ok();
            answer.add("iot_devices", Store.array(store.where("iot_devices", iot -> iot.get("suscription_id").getAsString()
                    .equals(suscriptionId) && (cameraId.isEmpty() || iot.get("video_camera_id").getAsString().equals(cameraId)))));
            return answer;
        });
        backend.route("iot/add", request -> {
            String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
            JsonObject iot = new JsonObject();
            iot.addProperty("suscription_id", suscriptionId);
            iot.addProperty("video_camera_id", request.text("video_camera_id"));
            for (String key : new String[]{"iot_id", "name", "type", "accion"}) {
                iot.addProperty(key, request.required(key));
            }
            iot.addProperty("param", request.text("param"));
            iot.addProperty("created_at", Store.now());
            store.insert("iot_devices", iot);
            return Backend.ok();
        });
        backend.route("iot/update", request -> {
            JsonObject iot = store.find("iot_devices", request.required("id"));
            if (iot == null) return Backend.error("Dispositivo no encontrado");
            SuscriptionPaths.visible(store, request, iot.get("suscription_id").getAsString());
            for (String key : new String[]{"iot_id", "name", "type"}) {
                iot.addProperty(key, request.required(key));
            }
            iot.addProperty("param", request.text("param"));
            return Backend.ok();
        });
        // a door opens only with the user's own password; the alarm sound is asked by the camera's sound code
        backend.route("iot/action", request -> {
            String id = request.required("iot_device_id");
            String action = request.required("action");
            JsonObject iot = store.find("iot_devices", id);
            List<JsonObject> sounding = store.where("video_cameras", "sound_id", id);
            if (iot != null) {
                SuscriptionPaths.visible(store, request, iot.get("suscription_id").getAsString());
                if (!request.text("password").equals(request.user().get("password").getAsString())) {
                    return Backend.error("Contraseña incorrecta");
                }
            } else if (!sounding.isEmpty() && action.equals("EMITIR")) {
                SuscriptionPaths.visible(store, request, sounding.get(0).get("suscription_id").getAsString());
            } else {
                return Backend.error("Dispositivo no encontrado");
            }
            JsonObject sent = new JsonObject();
            sent.addProperty("iot_device_id", id);
            sent.addProperty("action", action);
            sent.addProperty("user_id", request.text("user_id"));
            sent.addProperty("username", request.text("username"));
            sent.addProperty("created_at", Store.now());
            store.insert("iot_actions", sent);
            return Backend.ok();
        });
    }

    private static JsonObject device(Store store, Request request, String id) {
        JsonObject device = store.find("video_devices", id);
        if (device == null) throw new Request.Refused("Dispositivo no encontrado");
        SuscriptionPaths.visible(store, request, device.get("suscription_id").getAsString());
        return device;
    }

    private static JsonObject camera(Store store, Request request, String id) {
        JsonObject camera = store.find("video_cameras", id);
        if (camera == null) throw new Request.Refused("Cámara no encontrada");
        SuscriptionPaths.visible(store, request, camera.get("suscription_id").getAsString());
        return camera;
    }
}
