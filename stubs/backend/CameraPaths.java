/*
 * Backend replacement (see Backend): the community cameras of a subscription (each kept with the
 * user who added it, its owner's name and its location [lng, lat]), and the reports to ECU911
 * made from one of them.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class CameraPaths {
    private CameraPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("cameras/list", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject answer = Backend.ok();
            answer.add("cameras", Store.array(store.where("cameras", "suscription_id", suscription.get("_id").getAsString())));
            return answer;
        });
        // lat and lng come as the text typed in the form
        backend.route("cameras/add", request -> {
            JsonObject user = request.user();
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject camera = new JsonObject();
            camera.addProperty("suscription_id", suscription.get("_id").getAsString());
            camera.addProperty("user_id", user.get("_id").getAsString());
            camera.addProperty("owner", user.get("fullname").getAsString());
            fill(camera, request);
            camera.addProperty("created_at", Store.now());
            store.insert("cameras", camera);
            return Backend.ok();
        });
        backend.route("cameras/update", request -> {
            fill(owned(store, request), request);
            return Backend.ok();
        });
        backend.route("cameras/delete", request -> {
            store.all("cameras").remove(owned(store, request));
            return Backend.ok();
        });
        // a report to ECU911 of what a camera shows: kept with the service asked for
        backend.route("help/cam", request -> {
            JsonObject user = request.user();
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject report = new JsonObject();
            report.addProperty("user_id", user.get("_id").getAsString());
            report.addProperty("suscription_id", suscription.get("_id").getAsString());
            report.addProperty("type", request.required("type"));
            report.addProperty("camera", request.required("camera"));
            report.addProperty("rtsp", request.text("rtsp"));
            report.add("location", location(request));
            report.addProperty("informar_medios", Boolean.parseBoolean(request.text("informar_medios")));
            report.addProperty("created_at", Store.now());
            store.insert("help_cam", report);
            return Backend.ok();
        });
    }

    private static void fill(JsonObject camera, Request request) {
        camera.addProperty("name", request.required("name"));
        camera.addProperty("rtsp", request.required("rtsp"));
        camera.add("location", location(request));
    }

    /** [lng, lat] from the request's lat and lng. */
    private static JsonArray location(Request request) {
        JsonArray location = new JsonArray();
        location.add(Double.parseDouble(request.required("lng")));
        location.add(Double.parseDouble(request.required("lat")));
        return location;
    }

    /** The request's camera ("id"), if its user added it; refused otherwise. */
    private static JsonObject owned(Store store, Request request) {
        String userId = request.user().get("_id").getAsString();
        JsonObject camera = store.find("cameras", request.required("id"));
        if (camera == null) throw new Request.Refused("Cámara no encontrada");
        if (!camera.get("user_id").getAsString().equals(userId)) {
            throw new Request.Refused("Solo quien agregó la cámara puede modificarla");
        }
        return camera;
    }
}
