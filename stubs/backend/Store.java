/*
 * Backend replacement (see Backend): the in-memory data, one list of JSON records per
 * collection as the app's server keeps them (each record has its "_id"), loaded from the seed
 * file; plus the files served under images/, audios/ and videos/.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class Store {
    private final JsonObject data;
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId = 1;

    private Store(JsonObject data) {
        this.data = data;
    }

    /** Reads the seed file and the files in the "files" folder beside it. */
    static Store load(String seed) throws IOException {
        Path path = Paths.get(seed);
        Store store = new Store(new JsonParser().parse(Files.readString(path, StandardCharsets.UTF_8)).getAsJsonObject());
        Path folder = path.resolveSibling("files");
        if (Files.isDirectory(folder)) {
            try (Stream<Path> walk = Files.walk(folder)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                    store.files.put(folder.relativize(file).toString().replace('\\', '/'), Files.readAllBytes(file));
                }
            }
        }
        return store;
    }

    /** The records of a collection, created empty when the seed has none. */
    public synchronized JsonArray all(String collection) {
        if (!data.has(collection)) data.add(collection, new JsonArray());
        return data.getAsJsonArray(collection);
    }

    public synchronized List<JsonObject> where(String collection, Predicate<JsonObject> test) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement record : all(collection)) {
            if (test.test(record.getAsJsonObject())) found.add(record.getAsJsonObject());
        }
        return found;
    }

    /** Records whose field equals the value (compared as text). */
    public List<JsonObject> where(String collection, String field, String value) {
        return where(collection, r -> r.has(field) && r.get(field).getAsString().equals(value));
    }

    public synchronized JsonObject find(String collection, String id) {
        List<JsonObject> found = where(collection, "_id", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Stores a new record under a fresh "_id" and returns it. */
    public synchronized JsonObject insert(String collection, JsonObject record) {
        record.addProperty("_id", collection + "-" + nextId++);
        all(collection).add(record);
        return record;
    }


    /** The records as one JSON list. */
    public static JsonArray array(List<JsonObject> records) {
        JsonArray array = new JsonArray();
        for (JsonObject record : records) array.add(record.deepCopy());
        return array;
    }

    /** The time as the app's server writes it, e.g. "2024-01-10 08:30:00". */
    public static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** A served file by its path, e.g. "images/a.png"; null when there is none. */
    public synchronized byte[] file(String path) {
        return files.get(path);
    }

    /** Keeps an uploaded file so that it is served under its path. */
    public synchronized void putFile(String path, byte[] bytes) {
        files.put(path, bytes);
    }
}
