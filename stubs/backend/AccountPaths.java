/*
 * Backend replacement (see Backend): signing in.
 */
package backend;

import com.google.gson.JsonObject;

import java.util.List;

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
    }

    /** The account as the app reads it: everything but the password. */
    static JsonObject account(JsonObject user) {
        JsonObject account = user.deepCopy();
        account.remove("password");
        account.add("last_login", user.get("lastLogin"));
        return account;
    }
}
