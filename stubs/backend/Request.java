/*
 * Backend replacement (see Backend): one request as the app sends it, JSON (HttpClient) or a
 * form (Volley), with the user_id + token check that every path but signup and login makes.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

public class Request {
    /** A request the backend turns down; its message is the envelope's error text. */
    public static class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }

    public final String path;
    public final JsonObject body;
    private final Store store;

    private Request(String path, JsonObject body, Store store) {
        this.path = path;
        this.body = body;
        this.store = store;
    }

    static Request read(HttpExchange exchange, String path, Store store) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        String text = decode(bytes);
        JsonObject body = new JsonObject();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("json") || text.trim().startsWith("{")) {
            if (!text.trim().isEmpty()) body = new JsonParser().parse(text).getAsJsonObject();
        } else if (!text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                body.addProperty(key, value);
            }
        }
        return new Request(path, body, store);
    }

    /** UTF-8, or ISO-8859-1 where the app sent a StringEntity without a charset. */
    private static String decode(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    /** A text field, or "" when it was not sent. */
    public String text(String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    public boolean has(String key) {
        return body.has(key) && !body.get(key).isJsonNull();
    }

    /** A field the path needs: refused with the app's wording when it is missing or empty. */
    public String required(String key) {
        String value = text(key);
        if (value.isEmpty()) throw new Refused("Falta el campo " + key);
        return value;
    }

    /** The account that user_id + token belong to; refused otherwise. */
    public JsonObject user() {
        JsonObject user = store.find("users", text("user_id"));
        if (user == null || !user.get("token").getAsString().equals(text("token"))) {
            throw new Refused("Sesión no válida, ingrese nuevamente");
        }
        return user;
    }
}
