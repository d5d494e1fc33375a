/*
 * Backend replacement (see Backend): network monitoring of a NET subscription. Its nodes (sites),
 * the equipment on them (archived or not) and the equipment's connection log ("network_logs":
 * CONECTADO / DESCONECTADO with the time it happened); the notifications, intermittences and
 * reports are worked out from that log, not stored.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class NetworkPaths {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private NetworkPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("network/list", request -> list(store, equipment(store, request, false)));
        backend.route("network/archived/list", request -> list(store, equipment(store, request, true)));
        backend.route("network/add", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject nodo = store.find("nodos", request.required("nodo_id"));
            if (nodo == null || !nodo.get("suscription_id").equals(suscription.get("_id"))) return Backend.error("Nodo no encontrado");
            JsonObject network = new JsonObject();
            network.add("suscription_id", suscription.get("_id"));
            network.addProperty("nodo_id", request.text("nodo_id"));
            network.addProperty("name", request.required("name"));
            network.addProperty("type", request.required("type"));
            network.addProperty("ip", request.required("ip"));
            network.addProperty("is_active", true);
            network.addProperty("archived", false);
            network.addProperty("updated", Store.now());
            network.addProperty("created", Store.now());
            store.insert("networks", network);
            return Backend.ok();
        });
        backend.route("network/name/update", request -> {
            network(store, request).addProperty("name", request.required("name"));
            return Backend.ok();
        });
        backend.route("network/archive", request -> {
            network(store, request).addProperty("archived", true);
            return Backend.ok();
        });
        backend.route("network/restore", request -> {
            network(store, request).addProperty("archived", false);
            return Backend.ok();
        });
        // one equipment's log, newest first
        backend.route("network/logs", request -> {
            List<JsonObject> logs = logs(store, network(store, request));
            Collections.reverse(logs);
            JsonObject answer = Backend.ok();
            answer.add("logs", Store.array(logs));
            return answer;
        });
        // every change of state of the subscription's equipment, newest first
        backend.route("network/notifications", request -> {
            List<JsonObject> changes = new ArrayList<>();
            for (JsonObject network : equipment(store, request, false)) {
                for (JsonObject log : logs(store, network)) {
                    JsonObject item = shown(store, network);
                    item.add("status", log.get("status"));
                    item.add("created", log.get("created"));
                    changes.add(item);
                }
            }
            changes.sort(Comparator.comparing((JsonObject c) -> c.get("created").getAsString()).reversed());
            JsonObject answer = Backend.ok();
            answer.add("notifications", Store.array(changes));
            return answer;
        });
        // how many times each equipment went down, most first
        backend.route("network/intermitencias", request -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject network : equipment(store, request, false)) {
                int veces = 0;
                for (JsonObject log : logs(store, network)) {
                    if (!log.get("status").getAsString().equals("CONECTADO")) veces++;
                }
                if (veces == 0) continue;
                JsonObject row = new JsonObject();
                row.addProperty("nodo", nodoName(store, network));
                row.addProperty("equipo", network.get("name").getAsString());
                row.addProperty("veces", veces);
                rows.add(row);
            }
            rows.sort(Comparator.comparing((JsonObject r) -> r.get("veces").getAsInt()).reversed());
            JsonObject answer = Backend.ok();
            answer.add("intermitencias", Store.array(rows));
            return answer;
        });
        registerNodos(backend);
        registerReports(backend);
    }

    static void registerNodos(Backend backend) {
        Store store = backend.store();
        backend.route("nodos/list", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject answer = Backend.ok();
            answer.add("nodos", Store.array(store.where("nodos", "suscription_id", suscription.get("_id").getAsString())));
            return answer;
        });
        backend.route("nodos/add", request -> {
            JsonObject nodo = new JsonObject();
            nodo.add("suscription_id", SuscriptionPaths.visible(store, request).get("_id"));
            fillNodo(nodo, request);
            store.insert("nodos", nodo);
            return Backend.ok();
        });
        backend.route("nodos/update", request -> {
            JsonObject nodo = store.find("nodos", request.required("nodo_id"));
            if (nodo == null) return Backend.error("Nodo no encontrado");
            SuscriptionPaths.visible(store, request, nodo.get("suscription_id").getAsString());
            fillNodo(nodo, request);
            return Backend.ok();
        });
    }

    static void registerReports(Backend backend) {
        Store store = backend.store();
        // the equipment counted by type
        backend.route("network/resumen", request -> {
            Map<String, Integer> counts = new LinkedHashMap<>();
            for (JsonObject network : equipment(store, request, false)) {
                counts.merge(network.get("type").getAsString(), 1, Integer::sum);
            }
            JsonArray resumen = new JsonArray();
            counts.forEach((type, count) -> {
                JsonObject row = new JsonObject();
                row.addProperty("descripcion", type);
                row.addProperty("cantidad", count);
                resumen.add(row);
            });
            JsonObject answer = Backend.ok();
            answer.add("resumen", resumen);
            return answer;
        });
        // the equipment of one type of the summary
        backend.route("network/resumen/lista", request -> {
            String tipo = request.required("tipo");
            JsonArray lista = new JsonArray();
            for (JsonObject network : equipment(store, request, false)) {
                if (!network.get("type").getAsString().equals(tipo)) continue;
                JsonObject row = new JsonObject();
                row.addProperty("nodo", nodoName(store, network));
                row.addProperty("name", network.get("name").getAsString());
                row.addProperty("desc", network.get("ip").getAsString() + " - "
                        + (network.get("is_active").getAsBoolean() ? "CONECTADO" : "DESCONECTADO"));
                lista.add(row);
            }
            JsonObject answer = Backend.ok();
            answer.add("lista", lista);
            return answer;
        });
        // minutes down in the year and month asked ("0": the whole year), per equipment
        backend.route("network/reporte/equipos", request -> {
            LocalDateTime[] period = period(request);
            JsonArray data = new JsonArray();
            for (JsonObject network : equipment(store, request, false)) {
                if (request.has("nodo_id") && !network.get("nodo_id").getAsString().equals(request.text("nodo_id"))) continue;
                if (request.has("type") && !network.get("type").getAsString().equals(request.text("type"))) continue;
                JsonObject row = shown(store, network);
                row.addProperty("time", downtime(store, network, period));
                data.add(row);
            }
            JsonObject answer = Backend.ok();
            answer.add("data", data);
            return answer;
        });
        // the same minutes added up per node
        backend.route("network/reporte/nodos", request -> {
            LocalDateTime[] period = period(request);
            List<JsonObject> networks = equipment(store, request, false);
            JsonArray data = new JsonArray();
            for (JsonObject nodo : store.where("nodos", "suscription_id", request.text("suscription_id"))) {
                long time = 0;
                for (JsonObject network : networks) {
                    if (network.get("nodo_id").equals(nodo.get("_id"))) time += downtime(store, network, period);
                }
                JsonObject row = new JsonObject();
                row.add("_id", nodo.get("_id"));
                row.add("name", nodo.get("name"));
                row.addProperty("time", time);
                data.add(row);
            }
            JsonObject answer = Backend.ok();
            answer.add("data", data);
            return answer;
        });
    }

    /** The equipment of the request's subscription, archived or not. */
    private static List<JsonObject> equipment(Store store, Request request, boolean archived) {
        String suscriptionId = SuscriptionPaths.visible(store, request).get("_id").getAsString();
        return store.where("networks", n -> n.get("suscription_id").getAsString().equals(suscriptionId)
                && n.get("archived").getAsBoolean() == archived);
    }

    /** The equipment as network/list answers it: its node's current name and the minutes in its state. */
    private static JsonObject shown(Store store, JsonObject network) {
        JsonObject item = network.deepCopy();
        item.addProperty("nodo", nodoName(store, network));
        item.addProperty("minutes", Duration.between(LocalDateTime.parse(network.get("updated").getAsString(), TIME),
                LocalDateTime.now()).toMinutes());
        return item;
    }

    private static JsonObject list(Store store, List<JsonObject> networks) {
        JsonArray list = new JsonArray();
        for (JsonObject network : networks) list.add(shown(store, network));
        JsonObject answer = Backend.ok();
        answer.add("networks", list);
        return answer;
    }

    /** The request's equipment, if its user sees its subscription; refused otherwise. */
    private static JsonObject network(Store store, Request request) {
        JsonObject network = store.find("networks", request.required("network_id"));
        if (network == null) throw new Request.Refused("Equipo no encontrado");
        SuscriptionPaths.visible(store, request, network.get("suscription_id").getAsString());
        return network;
    }

    private static String nodoName(Store store, JsonObject network) {
        JsonObject nodo = store.find("nodos", network.get("nodo_id").getAsString());
        return nodo == null ? "" : nodo.get("name").getAsString();
    }

    /** The equipment's log, oldest first. */
    private static List<JsonObject> logs(Store store, JsonObject network) {
        List<JsonObject> logs = store.where("network_logs", "network_id", network.get("_id").getAsString());
        logs.sort(Comparator.comparing((JsonObject l) -> l.get("created").getAsString()));
        return logs;
    }

    private static void fillNodo(JsonObject nodo, Request request) {
        for (String key : new String[]{"name", "contact", "phone", "mobile", "address"}) {
            nodo.addProperty(key, request.required(key));
        }
        JsonObject location = new JsonObject();
        try {
            location.addProperty("lat", Double.parseDouble(request.required("lat")));
            location.addProperty("lng", Double.parseDouble(request.required("lng")));
        } catch (NumberFormatException e) {
            throw new Request.Refused("Coordenadas no válidas");
        }
        nodo.add("location", location);
    }

    /** The start and end of the year and month asked; month "0" is the whole year. */
    private static LocalDateTime[] period(Request request) {
        int year = Integer.parseInt(request.required("year"));
        int month = Integer.parseInt(request.required("month"));
        LocalDateTime start = LocalDateTime.of(year, month == 0 ? 1 : month, 1, 0, 0);
        return new LocalDateTime[]{start, month == 0 ? start.plusYears(1) : start.plusMonths(1)};
    }

    /** Minutes the equipment spent down inside the period, from its log; still down counts up to now. */
    private static long downtime(Store store, JsonObject network, LocalDateTime[] period) {
        long minutes = 0;
        LocalDateTime down = null;
        List<JsonObject> logs = logs(store, network);
        for (JsonObject log : logs) {
            LocalDateTime at = LocalDateTime.parse(log.get("created").getAsString(), TIME);
            boolean up = log.get("status").getAsString().equals("CONECTADO");
            if (!up && down == null) down = at;
            if (up && down != null) {
                minutes += overlap(down, at, period);
                down = null;
            }
        }
        if (down != null) minutes += overlap(down, LocalDateTime.now(), period);
        return minutes;
    }

    private static long overlap(LocalDateTime from, LocalDateTime to, LocalDateTime[] period) {
        LocalDateTime start = from.isAfter(period[0]) ? from : period[0];
        LocalDateTime end = to.isBefore(period[1]) ? to : period[1];
        return end.isAfter(start) ? Duration.between(start, end).toMinutes() : 0;
    }
}
