/*
 * Backend replacement (see Backend): the services, and a user's subscriptions to them. A
 * subscription belongs to its client (client_id); the other users with access are kept in its
 * "usuarios" list with their permissions per module, their lock flag and their code.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SuscriptionPaths {
    private SuscriptionPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("services/list", request -> {
            request.user();
            JsonObject answer = Backend.ok();
            answer.add("services", store.all("services").deepCopy());
            return answer;
        });
        backend.route("suscriptions/list", request -> {
            String userId = request.user().get("_id").getAsString();
            String serviceId = request.required("service_id");
            JsonArray list = new JsonArray();
            for (JsonObject suscription : store.where("suscriptions", "service_id", serviceId)) {
                JsonObject member = member(suscription, userId);
                if (!suscription.get("client_id").getAsString().equals(userId) && member == null) continue;
                JsonObject item = suscription.deepCopy();
                item.remove("usuarios");
                item.add("servicio", store.find("services", serviceId).deepCopy());
                item.add("permissions", member == null ? new JsonArray() : member.get("permissions").deepCopy());
                item.addProperty("is_lock", member != null && member.get("is_lock").getAsBoolean());
                list.add(item);
            }
            JsonObject answer = Backend.ok();
            answer.add("suscriptions", list);
            return answer;
        });
        // place (description) and address, edited by the client
        backend.route("suscriptions/update", request -> {
            JsonObject suscription = owned(store, request);
            suscription.addProperty("description", request.required("description"));
            suscription.addProperty("address", request.text("address"));
            return Backend.ok();
        });
        // a request for a new subscription: it waits as SOLICITADO until the company processes it
        backend.route("suscriptions/add", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonObject service = store.find("services", request.required("service_id"));
            if (service == null) return Backend.error("Servicio no encontrado");
            JsonObject country = store.find("countries", request.text("country_id"));
            JsonObject suscription = new JsonObject();
            suscription.addProperty("client_id", userId);
            suscription.addProperty("service_id", service.get("_id").getAsString());
            suscription.addProperty("code", service.get("code").getAsString() + "-" + (store.all("suscriptions").size() + 1));
            suscription.addProperty("description", request.required("description"));
            suscription.addProperty("address", request.text("address"));
            suscription.addProperty("status", "SOLICITADO");
            suscription.addProperty("empresa", "");
            suscription.addProperty("vendedor_id", request.text("vendedor_id"));
            suscription.addProperty("is_pub", false);
            suscription.addProperty("country", country == null ? "" : country.get("name").getAsString());
            suscription.addProperty("city", "");
            suscription.addProperty("plan", "basico");
            suscription.addProperty("email", request.user().get("email").getAsString());
            suscription.addProperty("date_creation", java.time.LocalDate.now().toString());
            suscription.addProperty("date_activation", "");
            suscription.addProperty("date_expiration", "");
            suscription.addProperty("count", 0);
            JsonObject reminder = new JsonObject();
            reminder.addProperty("active", false);
            reminder.addProperty("hour", 20);
            reminder.addProperty("minute", 0);
            reminder.addProperty("repeat", 0);
            suscription.add("reminder", reminder);
            suscription.add("usuarios", new JsonArray());
            store.insert("suscriptions", suscription);
            return Backend.ok();
        });
        // the first opening of a subscription that is neither ACTIVADO nor DESACTIVADO activates it
        backend.route("suscriptions/change/status", request -> {
            JsonObject suscription = visible(store, request);
            String status = suscription.get("status").getAsString();
            if (status.equals("SOLICITADO") || status.equals("SUSPENDIDO")) {
                return Backend.error("La suscripción no está disponible");
            }
            suscription.addProperty("status", "ACTIVADO");
            return Backend.ok();
        });
    }

    /** The entry of the user in the subscription's "usuarios", or null. */
    static JsonObject member(JsonObject suscription, String userId) {
        if (!suscription.has("usuarios")) return null;
        for (JsonElement entry : suscription.getAsJsonArray("usuarios")) {
            if (entry.getAsJsonObject().get("usuario_id").getAsString().equals(userId)) return entry.getAsJsonObject();
        }
        return null;
    }

    /** The request's subscription, if its user is the client or has access; refused otherwise. */
    static JsonObject visible(Store store, Request request) {
        return visible(store, request, request.required("suscription_id"));
    }

    /** The subscription of that id, if the request's user is the client or has access; refused otherwise. */
    static JsonObject visible(Store store, Request request, String suscriptionId) {
        String userId = request.user().get("_id").getAsString();
        JsonObject suscription = store.find("suscriptions", suscriptionId);
        if (suscription == null || !suscription.get("client_id").getAsString().equals(userId) && member(suscription, userId) == null) {
            throw new Request.Refused("Suscripción no encontrada");
        }
        return suscription;
    }

    /** The request's subscription, if its user is the client; refused otherwise. */
    static JsonObject owned(Store store, Request request) {
        JsonObject suscription = visible(store, request);
        if (!suscription.get("client_id").getAsString().equals(request.text("user_id"))) {
            throw new Request.Refused("Solo el titular puede modificar la suscripción");
        }
        return suscription;
    }
}
