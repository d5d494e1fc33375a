/*
 * Backend replacement (see Backend): home security (services CS, LS): a subscription's alarm
 * zones with their stream, the property's location, the daily reminder, and the places the
 * subscription's security company (its "empresa") covers.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class HomeSecurityPaths {
    private HomeSecurityPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("zones/list", request -> {
            String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
            JsonObject answer = Backend.ok();
            answer.add("zones", Store.array(store.where("zones", "suscription_id", suscriptionId)));
            return answer;
        });
        backend.route("zones/add", request -> {
            JsonObject zone = new JsonObject();
            zone.addProperty("suscription_id", SuscriptionPaths.visible(store, request).get("_id").getAsString());
            zone.addProperty("name", request.required("name"));
            zone.addProperty("value", request.required("value"));
            zone.addProperty("rtsp", request.text("rtsp"));
            store.insert("zones", zone);
            return Backend.ok();
        });
        // the edit dialog of the zones list sends no rtsp: the stream stays as it was
        backend.route("zones/update", request -> {
            JsonObject zone = zone(store, request);
            zone.addProperty("name", request.required("name"));
            zone.addProperty("value", request.required("value"));
            if (request.has("rtsp")) zone.addProperty("rtsp", request.text("rtsp"));
            return Backend.ok();
        });
        backend.route("zones/delete", request -> {
            store.all("zones").remove(zone(store, request));
            return Backend.ok();
        });
        backend.route("suscriptions/load", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject place = new JsonObject();
            for (String key : new String[]{"_id", "description", "address", "location"}) {
                place.add(key, suscription.get(key).deepCopy());
            }
            JsonObject answer = Backend.ok();
            answer.add("suscription", place);
            return answer;
        });
        // stored as [lng, lat], as suscriptions/list and suscriptions/load give it back
        backend.route("suscriptions/change/location", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonArray location = new JsonArray();
            location.add(Double.parseDouble(request.required("lng")));
            location.add(Double.parseDouble(request.required("lat")));
            suscription.add("location", location);
            return Backend.ok();
        });
        backend.route("suscriptions/reminder/update", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject reminder = new JsonObject();
            reminder.addProperty("active", Boolean.parseBoolean(request.required("active")));
            for (String key : new String[]{"hour", "minute", "repeat"}) {
                reminder.addProperty(key, Integer.parseInt(request.required(key)));
            }
            suscription.add("reminder", reminder);
            return Backend.ok();
        });
        // the places covered by the company of the subscription
        backend.route("cobertura/list", request -> {
            String empresa = SuscriptionPaths.visible(store, request).get("empresa").getAsString();
            JsonObject answer = Backend.ok();
            answer.add("cobertura", Store.array(store.where("cobertura", "empresa", empresa)));
            return answer;
        });
    }

    /** The zone the request names by "id", if its user sees the zone's subscription; refused otherwise. */
    private static JsonObject zone(Store store, Request request) {
        JsonObject zone = store.find("zones", request.required("id"));
        if (zone == null) throw new Request.Refused("Zona no encontrada");
        request.body.addProperty("suscription_id", zone.get("suscription_id").getAsString());
        SuscriptionPaths.visible(store, request);
        return zone;
    }
}
