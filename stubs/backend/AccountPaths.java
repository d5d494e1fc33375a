/*
 * Backend replacement (see Backend): signing up and in, the profile with its avatar upload, the
 * sellers, and the country / province / city lists the account forms pick from.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.List;
import java.util.UUID;

final class AccountPaths {
    private AccountPaths() {}

    static void register(Backend backend) {
        Store store = backend.store();
        // {username, password (the AES text the app makes)} -> the account, as signup and profile/update answer it
        backend.route("login", request -> {
            List<JsonObject> found = store.where("users", "username", request.required("username"));
            if (found.isEmpty() || !found.get(0).get("password").getAsString().equals(request.required("password"))) {
                return Backend.error("Usuario o contraseña incorrectos");
            }
            JsonObject answer = Backend.ok();
            answer.add("user", account(found.get(0)));
            return answer;
        });
        backend.route("signup", request -> {
            JsonObject user = newUser(store, request);
            if (user == null) return Backend.error("El usuario ya existe");
            JsonObject answer = Backend.ok();
            answer.add("user", account(user));
            return answer;
        });
        // the profile form: names, contact, place and the avatar's file name; answered with the account
        backend.route("profile/update", request -> {
            JsonObject user = request.user();
            String username = request.required("username");
            if (!store.where("users", u -> u != user && u.get("username").getAsString().equals(username)).isEmpty()) {
                return Backend.error("El usuario ya existe");
            }
            for (String key : new String[]{"country_id", "provincia_id", "city_id", "avatar", "nombres", "apellidos",
                    "telefono", "email"}) {
                user.addProperty(key, request.text(key));
            }
            user.addProperty("username", username);
            user.addProperty("fullname", request.text("nombres") + " " + request.text("apellidos"));
            places(store, user);
            JsonObject answer = Backend.ok();
            answer.add("user", account(user));
            return answer;
        });
        // a base64 picture (form field "image"): kept under images/ with a new name, which is answered
        backend.route("uploads/image", request -> {
            request.user();
            String filename = request.required("filename");
            String name = UUID.randomUUID() + filename.substring(Math.max(0, filename.lastIndexOf('.')));
            store.putFile("images/" + name, Base64.getMimeDecoder().decode(request.required("image")));
            JsonObject answer = Backend.ok();
            answer.addProperty("filename", name);
            return answer;
        });
        backend.route("vendedores", request -> {
            request.user();
            JsonObject answer = Backend.ok();
            answer.add("vendedores", store.all("vendedores").deepCopy());
            return answer;
        });
    }

    /** Stores a new account from the sign-up form's fields (empty where it gives none); null when the username is taken. */
    static JsonObject newUser(Store store, Request request) {
        String username = request.required("username");
        if (!store.where("users", "username", username).isEmpty()) return null;
        JsonObject user = new JsonObject();
        for (String key : new String[]{"nacionalidad", "country_id", "provincia_id", "city_id", "cedula", "nombres",
                "apellidos", "telefono", "email", "gender", "address", "dob", "civilState"}) {
            user.addProperty(key, request.text(key));
        }
        user.addProperty("username", username);
        user.addProperty("password", request.required("password"));
        user.addProperty("token", UUID.randomUUID().toString());
        user.addProperty("avatar", "");
        user.addProperty("perfil", "gratuito");
        user.addProperty("device_id", "");
        String now = Store.now();
        user.addProperty("date_joined", now);
        user.addProperty("lastLogin", now);
        for (String flag : new String[]{"is_client", "is_gob", "is_resource", "is_supervisor", "network"}) {
            user.addProperty(flag, false);
        }
        user.addProperty("fullname", request.text("nombres") + " " + request.text("apellidos"));
        places(store, user);
        return store.insert("users", user);
    }

    /** The names of the account's country, province and city, as login answers them. */
    static void places(Store store, JsonObject user) {
        String[][] places = {{"countries", "country"}, {"provincias", "provincia"}, {"cities", "city"}};
        for (String[] place : places) {
            JsonObject found = store.find(place[0], user.get(place[1] + "_id").getAsString());
            user.addProperty(place[1] + "_name", found == null ? "" : found.get("name").getAsString());
        }
    }

    static void registerPlaces(Backend backend) {
        Store store = backend.store();
        // the sign-up form asks before there is a session: no user_id + token then
        backend.route("countries", request -> {
            if (request.has("user_id")) request.user();
            JsonObject answer = Backend.ok();
            answer.add("countries", store.all("countries").deepCopy());
            return answer;
        });
        backend.route("provincias", request -> {
            if (request.has("user_id")) request.user();
            JsonObject answer = Backend.ok();
            answer.add("provincias", Store.array(store.where("provincias", "country_id", request.required("country_id"))));
            return answer;
        });
        // the cities of a province, or of every province of a country when no province is given
        backend.route("cities", request -> {
            if (request.has("user_id")) request.user();
            List<JsonObject> cities = request.has("provincia_id")
                    ? store.where("cities", "provincia_id", request.text("provincia_id"))
                    : store.where("cities", city -> !store.where("provincias", p -> p.get("_id").equals(city.get("provincia_id"))
                            && p.get("country_id").getAsString().equals(request.text("country_id"))).isEmpty());
            JsonObject answer = Backend.ok();
            answer.add("cities", Store.array(cities));
            return answer;
        });
    }

    /** The account as the app reads it: everything but the password. */
    static JsonObject account(JsonObject user) {
        JsonObject account = user.deepCopy();
        account.remove("password");
        account.add("last_login", user.get("lastLogin"));
        return account;
    }
}
