// Part of the stand-in for the app's API server: the screen definitions it serves (stubs/server/data/screens/<flow>/<Screen>.json).
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The screens, by flow: each folder under screens/ is a flow and each JSON file in it is one
 * screen in the shape ScreenParser.parseScreen reads (name, osController {"iOS": …}, fields,
 * action, childScreens …), served in file-name order. A member's screens have their
 * {{name}} placeholders filled with the member's values.
 */
final class Screens {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.]+)\\s*\\}\\}");
    /** A choice kept as this value: {{name=value}}. */
    private static final Pattern CHOSEN = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.]+)=([^}]*)\\}\\}");

    private final Path root;
    private final Map<String, List<JsonObject>> flows = new LinkedHashMap<>();

    Screens(Path root) {
        this.root = root;
    }

    /** Reads a flow's screens once; a flow without a folder is an error in the data. */
    synchronized List<JsonObject> flow(String name) throws IOException {
        List<JsonObject> screens = flows.get(name);
        if (screens != null) {
            return screens;
        }
        Path dir = root.resolve(name);
        if (!Files.isDirectory(dir)) {
            throw new IOException("no screens folder for flow " + name + ": " + dir);
        }
        List<Path> files;
        try (Stream<Path> list = Files.list(dir)) {
            files = list.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().collect(Collectors.toList());
        }
        screens = new ArrayList<>();
        for (Path file : files) {
            JsonObject screen = ApiServer.readJson(file).getAsJsonObject();
            String expected = file.getFileName().toString().replaceFirst("\\.json$", "");
            if (!screen.has("name") || !screen.get("name").getAsString().equals(expected)) {
                throw new IOException(file + ": a screen's file is named after its \"name\"");
            }
            screens.add(screen);
        }
        flows.put(name, screens);
        return screens;
    }

    /** A screen of a loaded flow by its name, or null. */
    synchronized JsonObject byName(String name) {
        for (List<JsonObject> screens : flows.values()) {
            for (JsonObject screen : screens) {
                if (screen.get("name").getAsString().equals(name)) {
                    return screen;
                }
            }
        }
        return null;
    }

    /** The screens of the given (loaded) flows, filled with values when there are any. */
    synchronized JsonArray flows(List<String> names, JsonObject values) {
        JsonArray array = new JsonArray();
        for (String name : names) {
            for (JsonObject screen : flows.get(name)) {
                array.add(values == null ? screen.deepCopy() : fill(screen, values));
            }
        }
        return array;
    }

    /**
     * A copy of the JSON with each {{name}} in its strings replaced by that value (its text, for
     * numbers and booleans; a string that is only "{{name}}" of a list or object becomes that
     * list or object, and as an item of a list, that list's items); a name without a value
     * becomes "". A string that is only "{{name=value}}" becomes true when the name's value is that
     * value, else false (a choice as it was kept: "selected": "{{profile.hearing_impaired=Y}}").
     */
    static JsonElement fill(JsonElement json, JsonObject values) {
        if (json.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
                copy.add(e.getKey(), fill(e.getValue(), values));
            }
            return copy;
        }
        if (json.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement e : json.getAsJsonArray()) {
                JsonElement filled = fill(e, values);
                if (filled.isJsonArray() && e.isJsonPrimitive()) {
                    copy.addAll(filled.getAsJsonArray());
                } else {
                    copy.add(filled);
                }
            }
            return copy;
        }
        if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()) {
            Matcher chosen = CHOSEN.matcher(json.getAsString());
            if (chosen.matches()) {
                JsonElement value = value(values, chosen.group(1));
                return new JsonPrimitive(value != null && value.isJsonPrimitive() && value.getAsString().equals(chosen.group(2)));
            }
            Matcher whole = PLACEHOLDER.matcher(json.getAsString());
            if (whole.matches() && value(values, whole.group(1)) != null && !value(values, whole.group(1)).isJsonPrimitive()) {
                // A list or object value (a member's records) stands for the whole string.
                return value(values, whole.group(1)).deepCopy();
            }
            Matcher m = PLACEHOLDER.matcher(json.getAsString());
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                JsonElement value = value(values, m.group(1));
                String text = value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
                m.appendReplacement(out, Matcher.quoteReplacement(text));
            }
            m.appendTail(out);
            return new JsonPrimitive(out.toString());
        }
        return json.deepCopy();
    }

    /**
     * The value of a name, or of a dotted path into a record ("profile.first_nm", where a key may
     * itself hold dots: "profile.phone_faxes.0.phone_number", and a list's item is named by its
     * place: "found.0.title"); null when there is none.
     */
    private static JsonElement value(JsonObject values, String name) {
        int dot = name.indexOf('.');
        if (values.has(name) || dot < 0) {
            return values.get(name);
        }
        JsonElement record = values.get(name.substring(0, dot));
        if (record != null && record.isJsonArray()) {
            // A list's item by its place: "found.0.title".
            JsonObject items = new JsonObject();
            for (int i = 0; i < record.getAsJsonArray().size(); i++) {
                items.add(String.valueOf(i), record.getAsJsonArray().get(i));
            }
            record = items;
        }
        return record != null && record.isJsonObject() ? value(record.getAsJsonObject(), name.substring(dot + 1)) : null;
    }
}
