/*
 * Backend replacement (see Backend): the users with access to a subscription, kept in its
 * "usuarios" list (see SuscriptionPaths) with their lock flag, their code and their permissions
 * per module; suscriptions/list hands each user those permissions, which ModulesActivity shows.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Registers the usuarios routes, which read and edit the member entries of the subscription that
 * SuscriptionPaths.visible resolves for the request; the list route joins each entry with its
 * users record. create makes an account through AccountPaths.newUser and gives it one allowed
 * "usuario" permission for each module that MODULES lists under the service's code, plus a code
 * built from the member count (with three members already, the new one gets "004"). The other
 * routes find the entry through member, which refuses an unknown usuario_id, and permission adds a
 * disallowed entry when the member has none for the module.
 */
final class UsuariosPaths {
    private UsuariosPaths() {}

    /** The modules of a service when no permissions are set, as ModulesActivity lists them (cobertura also needs a company). */
    private static final String[][] MODULES = {
            {"CS", "notify", "video", "location", "chat", "reminder", "access"},
            {"LS", "notify", "video", "location", "chat", "reminder", "access"},
            {"XS", "cameras", "access"},
            {"VS", "gps", "chat", "access"},
            {"SS", "gps", "chat", "access"},
            {"NET", "network", "chat", "access"},
            {"BTN", "botones", "chat", "access"}};

    static void register(Backend backend) {
        Store store = backend.store();
        backend.route("usuarios/list", request -> {
            JsonArray list = new JsonArray();
            for (JsonElement entry : SuscriptionPaths.visible(store, request).getAsJsonArray("usuarios")) {
                JsonObject member = entry.getAsJsonObject();
                JsonObject user = store.find("users", member.get("usuario_id").getAsString());
                JsonObject item = new JsonObject();
                for (String key : new String[]{"_id", "cedula", "nombres", "apellidos", "telefono", "email", "username", "lastLogin"}) {
                    item.add(key, user.get(key));
                }
                item.add("is_lock", member.get("is_lock"));
                item.add("code", member.get("code"));
                item.add("permissions", member.get("permissions").deepCopy());
                list.add(item);
            }
            JsonObject answer = Backend.ok();
            answer.add("usuarios", list);
            return answer;
        });
        // a new account (as signup makes it) with access to the subscription: every module of its service
        backend.route("usuarios/create", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            JsonObject user = AccountPaths.newUser(store, request);
            if (user == null) return Backend.error("El usuario ya existe");
            String code = store.find("services", suscription.get("service_id").getAsString()).get("code").getAsString();
            JsonArray permissions = new JsonArray();
            for (String[] service : MODULES) {
                for (int i = 1; service[0].equals(code) && i < service.length; i++) {
                    JsonObject permission = new JsonObject();
                    permission.addProperty("module", service[i]);
                    permission.addProperty("allow", true);
                    permission.addProperty("rol", "usuario");
                    permissions.add(permission);
                }
            }
            JsonArray usuarios = suscription.getAsJsonArray("usuarios");
            JsonObject member = new JsonObject();
            member.addProperty("usuario_id", user.get("_id").getAsString());
            member.addProperty("is_lock", false);
            member.addProperty("code", String.format("%03d", usuarios.size() + 1));
            member.add("permissions", permissions);
            usuarios.add(member);
            return Backend.ok();
        });
        backend.route("usuarios/delete", request -> {
            JsonObject suscription = SuscriptionPaths.visible(store, request);
            suscription.getAsJsonArray("usuarios").remove(member(suscription, request));
            return Backend.ok();
        });
        backend.route("usuarios/lock", request -> {
            JsonObject member = member(SuscriptionPaths.visible(store, request), request);
            member.addProperty("is_lock", Boolean.parseBoolean(request.required("is_lock")));
            return Backend.ok();
        });
        backend.route("usuarios/code", request -> {
            JsonObject member = member(SuscriptionPaths.visible(store, request), request);
            member.addProperty("code", request.required("code"));
            return Backend.ok();
        });
        backend.route("usuarios/access", request -> {
            JsonObject member = member(SuscriptionPaths.visible(store, request), request);
            permission(member, request.required("module")).addProperty("allow", Boolean.parseBoolean(request.required("allow")));
            return Backend.ok();
        });
        backend.route("usuarios/rol", request -> {
            JsonObject member = member(SuscriptionPaths.visible(store, request), request);
            permission(member, request.required("module")).addProperty("rol", request.required("rol"));
            return Backend.ok();
        });
    }

    /** The subscription's entry of the request's usuario_id; refused when there is none. */
    private static JsonObject member(JsonObject suscription, Request request) {
        JsonObject member = SuscriptionPaths.member(suscription, request.required("usuario_id"));
        if (member == null) throw new Request.Refused("Usuario no encontrado");
        return member;
    }

    /** The member's permission for the module, added (not allowed) when it has none yet. */
    private static JsonObject permission(JsonObject member, String module) {
        for (JsonElement entry : member.getAsJsonArray("permissions")) {
            if (entry.getAsJsonObject().get("module").getAsString().equals(module)) return entry.getAsJsonObject();
        }
        JsonObject permission = new JsonObject();
        permission.addProperty("module", module);
        permission.addProperty("allow", false);
        permission.addProperty("rol", "usuario");
        member.getAsJsonArray("permissions").add(permission);
        return permission;
    }
}
