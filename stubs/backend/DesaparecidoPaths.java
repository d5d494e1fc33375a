/*
 * Backend replacement (see Backend): reports of missing persons, pets and vehicles. A report is
 * DESAPARECIDO until its author marks it ENCONTRADO; then it leaves the list for the history.
 * Both are searched by type, text and place, nearest to the user's position first.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

final class DesaparecidoPaths {
    /** The search type that takes every report (R.string.all). */
    static final String ALL = "TODOS";

    private DesaparecidoPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("desaparecidos/list", request -> search(store, request, false));
        backend.route("desaparecidos/historial", request -> search(store, request, true));
        backend.route("desaparecidos/add", request -> {
            JsonObject user = request.user();
            JsonObject report = new JsonObject();
            for (String key : new String[]{"tipo", "name", "place", "description", "since", "country_id", "province_id", "city_id"}) {
                report.addProperty(key, request.required(key));
            }
            report.addProperty("age", request.text("age"));
            report.addProperty("photo", request.text("photo"));
            report.add("location", location(request));
            report.addProperty("estado", "DESAPARECIDO");
            report.addProperty("user_id", user.get("_id").getAsString());
            report.addProperty("created_at", Store.now());
            store.insert("desaparecidos", report);
            return Backend.ok();
        });
        backend.route("desaparecidos/found", request -> {
            String userId = request.user().get("_id").getAsString();
            JsonObject report = store.find("desaparecidos", request.required("desaparecido_id"));
            if (report == null) return Backend.error("Reporte no encontrado");
            if (!report.get("user_id").getAsString().equals(userId)) {
                return Backend.error("Solo quien hizo el reporte puede marcarlo como encontrado");
            }
            report.addProperty("estado", "ENCONTRADO");
            return Backend.ok();
        });
        // desaparecidos/{id}
        backend.route("desaparecidos/*", request -> {
            request.user();
            JsonObject report = store.find("desaparecidos", request.path.substring("desaparecidos/".length()));
            if (report == null) return Backend.error("Reporte no encontrado");
            JsonObject answer = Backend.ok();
            answer.add("desaparecido", feed(store, report));
            return answer;
        });
    }

    /** One page (skip, limit) of the reports still missing, or of the found ones for the history. */
    private static JsonObject search(Store store, Request request, boolean found) {
        request.user();
        String tipo = request.text("tipo");
        String word = request.text("search_token").toLowerCase();
        String type = request.text("type");
        String place = type.equals("countries") ? "country_id" : type.equals("provinces") ? "province_id"
                : type.equals("cities") ? "city_id" : null;
        double lat = Double.parseDouble(request.required("lat"));
        double lng = Double.parseDouble(request.required("lng"));
        List<JsonObject> reports = store.where("desaparecidos", report ->
                report.get("estado").getAsString().equals("ENCONTRADO") == found
                        && (tipo.equals(ALL) || report.get("tipo").getAsString().equals(tipo))
                        && (place == null || request.text(place).equals("all") || report.get(place).getAsString().equals(request.text(place)))
                        && (word.isEmpty() || (report.get("name").getAsString() + " " + report.get("place").getAsString() + " "
                                + report.get("description").getAsString()).toLowerCase().contains(word)));
        reports.sort(Comparator.comparingDouble(report -> distance(report.getAsJsonArray("location"), lat, lng)));
        int skip = Integer.parseInt(request.required("skip"));
        int limit = Integer.parseInt(request.required("limit"));
        JsonArray page = new JsonArray();
        for (JsonObject report : reports.subList(Math.min(skip, reports.size()), Math.min(skip + limit, reports.size()))) {
            page.add(feed(store, report));
        }
        JsonObject answer = Backend.ok();
        answer.add("desaparecidos", page);
        return answer;
    }

    private static double distance(JsonArray location, double lat, double lng) {
        return Math.hypot(location.get(0).getAsDouble() - lng, location.get(1).getAsDouble() - lat);
    }

    /**
     * [lng, lat] from the request. The app casts each coordinate to Double after org.json wrote it
     * again, which drops ".0": a whole number gets a tiny fraction so that it stays a Double.
     */
    private static JsonArray location(Request request) {
        JsonArray location = new JsonArray();
        for (String key : new String[]{"lng", "lat"}) {
            double coordinate = Double.parseDouble(request.required(key));
            location.add(coordinate == Math.rint(coordinate) ? coordinate + 1e-7 : coordinate);
        }
        return location;
    }

    /** The report as the app reads it, with its author's name, avatar and phone. */
    private static JsonObject feed(Store store, JsonObject report) {
        JsonObject item = report.deepCopy();
        JsonObject author = store.find("users", report.get("user_id").getAsString());
        JsonObject user = new JsonObject();
        user.addProperty("_id", author.get("_id").getAsString());
        user.addProperty("first_name", author.get("nombres").getAsString());
        user.addProperty("last_name", author.get("apellidos").getAsString());
        user.addProperty("avatar", author.get("avatar").getAsString());
        user.addProperty("phone", author.get("telefono").getAsString());
        item.add("user", user);
        return item;
    }
}
