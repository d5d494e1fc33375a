/*
 * Backend replacement (see Backend): the panic buttons of a BTN subscription, with their last
 * position ([lng, lat]), battery and state, and each button's log ("boton_logs": presses and
 * other events with the time they happened).
 */
package backend;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class BotonesPaths {
    private BotonesPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("botones/list", request -> {
            String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
            List<JsonObject> botones = new ArrayList<>();
            for (JsonObject boton : store.where("botones", b -> b.get("suscription_id").getAsString().equals(suscriptionId)
                    && !b.get("archived").getAsBoolean())) {
                JsonObject item = boton.deepCopy();
                // the minutes since the button last reported
                item.addProperty("minutes", Duration.between(LocalDateTime.parse(boton.get("updated").getAsString(),
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")), LocalDateTime.now()).toMinutes());
                botones.add(item);
            }
            JsonObject answer = Backend.ok();
            answer.add("botones", Store.array(botones));
            return answer;
        });
        backend.route("botones/name/update", request -> {
            boton(store, request).addProperty("name", request.required("name"));
            return Backend.ok();
        });
        backend.route("botones/archive", request -> {
            boton(store, request).addProperty("archived", true);
            return Backend.ok();
        });
        // the button's log, newest first
        backend.route("botones/logs", request -> {
            List<JsonObject> logs = store.where("boton_logs", "boton_id", boton(store, request).get("_id").getAsString());
            logs.sort(Comparator.comparing((JsonObject l) -> l.get("created").getAsString()).reversed());
            JsonObject answer = Backend.ok();
            answer.add("logs", Store.array(logs));
            return answer;
        });
    }

    /** The request's button, if its user is the client of its subscription or has access to it. */
    private static JsonObject boton(Store store, Request request) {
        JsonObject boton = store.find("botones", request.required("boton_id"));
        if (boton == null) throw new Request.Refused("Botón no encontrado");
        SuscriptionPaths.visible(store, request, boton.get("suscription_id").getAsString());
        return boton;
    }
}
