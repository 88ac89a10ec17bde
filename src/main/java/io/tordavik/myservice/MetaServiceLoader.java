package io.tordavik.myservice;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * MetaServiceLoader manages implementation loading for services annotated with {@link MyService}.
 *
 * <p>Resources generated at compile time:
 * <ul>
 *   <li>{@code META-INF/meta-services/<id>.json} — structured implementation index with metadata</li>
 *   <li>{@code META-INF/meta-services/<id>} — legacy format (one class per line)</li>
 * </ul>
 */
public final class MetaServiceLoader {

    /**
     * Both the JSON index and the legacy file live here, named after the service id.
     */
    private static final String DIR = "META-INF/meta-services/";
    private static final Gson GSON = new Gson();

    private MetaServiceLoader() {
    }

    /**
     * Implementation descriptor loaded from meta-services.
     *
     * @param className fully-qualified class name
     * @param metadata metadata values defined in service JSON
     */
    public record Implementation(String className, Map<String, Object> metadata) {
        public Implementation {
            Objects.requireNonNull(className, "className");
            // A null map becomes empty, and the copy keeps the record unmodifiable whatever the
            // caller does with its map afterwards.
            metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        }
    }

    /**
     * Load implementation descriptors for the specified service id using the current thread context ClassLoader.
     *
     * @param id service id (annotation value)
     * @return unmodifiable list of implementations (possibly empty)
     * @throws IOException if JSON is invalid or resources cannot be read
     */
    public static List<Implementation> load(String id) throws IOException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // The context loader can be null on some threads, so this class's own loader is used
        // instead.
        if (cl == null) cl = MetaServiceLoader.class.getClassLoader();
        return load(id, cl);
    }

    /**
     * Load implementation descriptors for the specified service id using the provided ClassLoader.
     * <p>Preference order:
     * <ol>
     *   <li>{@code .json} file (if present)</li>
     *   <li>legacy file (one class per line), metadata will be empty</li>
     * </ol>
     *
     * @param id service id (annotation value)
     * @param cl ClassLoader to use for resource lookup
     * @return unmodifiable list of implementations (possibly empty)
     * @throws IOException if JSON is invalid or resources cannot be read
     */
    public static List<Implementation> load(String id, ClassLoader cl) throws IOException {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(cl, "cl");

        String jsonName = DIR + id + ".json";
        // The JSON index is tried first. If it is listed but cannot be opened, lookup falls
        // through to the legacy file instead of failing.
        URL json = cl.getResource(jsonName);

        if (json != null) {
            try (InputStream in = cl.getResourceAsStream(jsonName)) {
                if (in != null) {
                    return parseJsonIndex(readAll(in));
                }
            }
        }

        String legacyName = DIR + id;
        URL legacy = cl.getResource(legacyName);
        // A service with neither file is not an error; it simply has no implementations.
        if (legacy == null) return List.of();

        List<Implementation> out = new ArrayList<>();
        try (InputStream in = cl.getResourceAsStream(legacyName)) {
            if (in == null) return List.of();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    String cls = line.trim();
                    // Surrounding whitespace is trimmed and blank lines are skipped, so trailing
                    // newlines add no empty class names.
                    if (cls.isEmpty()) continue;
                    out.add(new Implementation(cls, Map.of()));
                }
            }
        }

        return Collections.unmodifiableList(out);
    }

    private static String readAll(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Malformed top-level structure raises IOException. Malformed individual entries are skipped
     * silently, so one bad entry does not hide the others.
     */
    static List<Implementation> parseJsonIndex(String json) throws IOException {
        JsonElement rootEl;
        try {
            // Null input is parsed as empty text. That cannot yield an object, so it always ends
            // in an IOException.
            rootEl = JsonParser.parseString(json == null ? "" : json);
        } catch (JsonParseException e) {
            throw new IOException("Invalid JSON: " + e.getMessage(), e);
        }
        if (!rootEl.isJsonObject()) throw new IOException("Root must be an object");

        JsonObject root = rootEl.getAsJsonObject();
        JsonElement implsEl = root.get("implementations");
        // A missing or null "implementations" key means no implementations, the same as an empty
        // array.
        if (implsEl == null || implsEl.isJsonNull()) return List.of();
        if (!implsEl.isJsonArray()) throw new IOException("implementations must be an array");

        List<Implementation> out = new ArrayList<>();
        for (JsonElement item : implsEl.getAsJsonArray()) {
            // Entries that are not objects, or that lack a non-blank string "class", are ignored
            // rather than rejected.
            if (item == null || !item.isJsonObject()) continue;
            JsonObject obj = item.getAsJsonObject();

            JsonElement clsEl = obj.get("class");
            if (clsEl == null || !clsEl.isJsonPrimitive() || !clsEl.getAsJsonPrimitive().isString()) continue;
            String cls = clsEl.getAsString();
            if (cls.isBlank()) continue;

            Map<String, Object> md = Map.of();
            JsonElement metaEl = obj.get("metadata");
            // Metadata that is present but not an object is dropped and leaves the map empty.
            if (metaEl != null && metaEl.isJsonObject()) {
                md = asStringObjectMap(metaEl.getAsJsonObject());
            }

            out.add(new Implementation(cls, md));
        }

        return Collections.unmodifiableList(out);
    }

    private static Map<String, Object> asStringObjectMap(JsonObject obj) throws IOException {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            String k = e.getKey();
            if (k == null) continue;
            Object v = toJavaValue(e.getValue());
            // Null JSON values are left out because the immutable copy below rejects null values.
            if (v != null) out.put(k, v);
        }
        return out.isEmpty() ? Map.of() : Map.copyOf(out);
    }

    private static Object toJavaValue(JsonElement el) throws IOException {
        if (el == null || el.isJsonNull()) return null;
        if (el.isJsonObject()) return asStringObjectMap(el.getAsJsonObject());
        if (el.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement item : el.getAsJsonArray()) out.add(toJavaValue(item));
            return List.copyOf(out);
        }

        if (!el.isJsonPrimitive()) return null;
        JsonPrimitive p = el.getAsJsonPrimitive();

        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();

        if (p.isNumber()) {
            String raw = p.getAsString();
            try {
                // Any '.', 'e' or 'E' gives a Double, for example "1.5" becomes 1.5. Otherwise the
                // narrowest integer type is used: "42" becomes Integer 42 and "3000000000" becomes
                // Long.
                if (raw.indexOf('.') >= 0 || raw.indexOf('e') >= 0 || raw.indexOf('E') >= 0) {
                    return Double.parseDouble(raw);
                }
                long v = Long.parseLong(raw);
                if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) return (int) v;
                return v;
            } catch (NumberFormatException nfe) {
                throw new IOException("Bad number: " + raw, nfe);
            }
        }

        return null;
    }
}
