/*
 * Backend replacement (see Backend): a user's emergency phones, the quick-access link of a
 * subscription, partner apps proposed by users, housing-plan applications, and the civil
 * registry the housing plan looks people up in (an outside server the app names by its own URL,
 * R.string.registro_civil_url, answered here from the seeded registry persons).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class PersonalPaths {
    private PersonalPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        // the fixed numbers everyone has ("tipo" other than "extra") and the user's own ("extra")
        backend.route("phones/list", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonObject answer = Backend.ok();
            answer.add("phones", Store.array(store.where("phones",
                    phone -> !phone.has("user_id") || phone.get("user_id").getAsString().equals(userId))));
            return answer;
        });
        backend.route("phones/add", request -> {
            JsonObject phone = new JsonObject();
            phone.addProperty("user_id", request.user().get("_id").getAsString());
            phone.addProperty("name", request.required("name"));
            phone.addProperty("value", request.required("value"));
            phone.addProperty("tipo", "extra");
            store.insert("phones", phone);
            return Backend.ok();
        });
        backend.route("phones/delete", request -> {
            store.all("phones").remove(own(store, "phones", request, "Teléfono no encontrado"));
            return Backend.ok();
        });
        // the targets a quick-access link can point at
        backend.route("mylinks/list", request -> {
            request.user();
            JsonObject answer = Backend.ok();
            answer.add("links", store.all("links").deepCopy());
            return answer;
        });
        // the user's link of the subscription, or an empty one when none is set
        backend.route("mylinks/get", request -> {
            JsonObject link = myLink(store, request);
            JsonObject answer = Backend.ok();
            if (link == null) {
                link = new JsonObject();
                link.addProperty("_id", "");
                link.addProperty("value", "");
            }
            answer.add("link", link.deepCopy());
            return answer;
        });
        backend.route("mylinks/set", request -> {
            String value = request.required("value");
            JsonObject link = myLink(store, request);
            if (link == null) {
                link = new JsonObject();
                link.addProperty("user_id", request.text("user_id"));
                link.addProperty("suscription_id", request.text("suscription_id"));
                store.insert("mylinks", link);
            }
            link.addProperty("value", value);
            JsonObject answer = Backend.ok();
            answer.add("link", link.deepCopy());
            return answer;
        });
        backend.route("mylinks/delete", request -> {
            store.all("mylinks").remove(own(store, "mylinks", request, "Enlace no encontrado"));
            return Backend.ok();
        });
        backend.route("apps/add", request -> {
            JsonObject app = new JsonObject();
            app.addProperty("user_id", request.user().get("_id").getAsString());
            app.addProperty("name", request.required("name"));
            app.addProperty("created", Store.now());
            store.insert("apps", app);
            return Backend.ok();
        });
        // the application as sent (spouse and household members included), under its user
        backend.route("plan_casas/add", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonObject plan = new JsonObject();
            for (Map.Entry<String, JsonElement> field : request.body.entrySet()) {
                if (!field.getKey().equals("token")) plan.add(field.getKey(), field.getValue().deepCopy());
            }
            plan.addProperty("user_id", userId);
            plan.addProperty("created", Store.now());
            store.insert("plan_casas", plan);
            return Backend.ok();
        });
        // the registry's answer: the person's data with an empty "error", or the error alone
        backend.route("civil/*", request -> {
            request.user();
            String cedula = request.path.substring("civil/".length());
            List<JsonObject> found = store.where("registro_civil", "identity", cedula);
            if (found.isEmpty()) return Backend.error("No se encontró la cédula " + cedula + " en el registro civil");
            JsonObject answer = Backend.ok();
            answer.addProperty("error", "");
            for (Map.Entry<String, JsonElement> field : found.get(0).entrySet()) {
                if (!field.getKey().equals("_id")) answer.add(field.getKey(), field.getValue().deepCopy());
            }
            return answer;
        });
    }

    /** The request's user's record of the collection named by "id"; refused otherwise. */
    private static JsonObject own(Store store, String collection, Request request, String missing) {
        String userId = request.user().get("_id").getAsString();
        JsonObject record = store.find(collection, request.required("id"));
        if (record == null || !record.has("user_id") || !record.get("user_id").getAsString().equals(userId)) {
            throw new Request.Refused(missing);
        }
        return record;
    }

    /** The user's link of the request's subscription, or null. */
    private static JsonObject myLink(Store store, Request request) {
        String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
        List<JsonObject> found = store.where("mylinks", link -> link.get("suscription_id").getAsString().equals(suscriptionId)
                && link.get("user_id").getAsString().equals(request.text("user_id")));
        return found.isEmpty() ? null : found.get(0);
    }
}
