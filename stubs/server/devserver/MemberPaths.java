// Part of the stand-in for the app's API server: the paths that keep a member's records, as data/paths/*.json name them.
package server.devserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * The paths of data/paths: each keeps what the member posts in one of the member's records and
 * answers from them. A path's entry may say:
 * <ul>
 * <li>"set": a record (an object) that takes the posted values;</li>
 * <li>"keep": a list whose item with the posted "id" value takes the posted values, or that gets
 * them as a new item with a new id;</li>
 * <li>"remove": a list whose item with the posted "id" value goes;</li>
 * <li>"search": {"list", "param", "key", "min", "exact"}: the items of a member's list, or of a
 * list of data/lists, whose "key" holds the posted "param" (ignoring case; is it, when "exact"),
 * as {{found}}; a term shorter than "min" finds nothing;</li>
 * <li>"match": {posted name: value}: the path answers only when each posted value is the value
 * (filled with the member's values), else "Record not found.";</li>
 * <li>"password": {"current", "new", "confirm"}: the names of the posted passwords; the member's
 * login takes the new one when the current one is the login's and the confirmation is the new
 * one, else the answer's "errors" refuse it;</li>
 * <li>"values": {name: value}: values kept with the posted ones, filled with the posted values
 * (a phone as the app reads it, "{{area_code}}{{phone_number}}");</li>
 * <li>"mask": posted names whose values are kept with all but their last four characters
 * masked (a card number);</li>
 * <li>"show": a screen of the flows, filled with the member's values, to show;</li>
 * <li>"screens": screens of the flows that the app keeps, filled with the member's values, sent
 * back (not shown) so that the app keeps them as they are now;</li>
 * <li>"answer": more of the answer, filled with the member's values and {{found}}.</li>
 * </ul>
 * The app's own values (logged_in_member_id, demo_mode_enabled, supported_biometrics, user_data)
 * are not kept.
 */
final class MemberPaths {

    private final JsonObject paths;
    private final JsonObject lists;
    private final Screens screens;

    MemberPaths(JsonObject paths, JsonObject lists, Screens screens) {
        this.paths = paths;
        this.lists = lists;
        this.screens = screens;
    }

    /** The entry of data/paths for a path, or null. */
    JsonObject entry(String path) {
        return paths.has(path) ? paths.getAsJsonObject(path) : null;
    }

    /** Does what the entry says for the member with the posted values, and answers. */
    ApiServer.Reply run(JsonObject entry, Members.Member member, JsonObject params) {
        JsonObject posted = params.deepCopy();
        posted.remove("logged_in_member_id");
        posted.remove("demo_mode_enabled");
        posted.remove("supported_biometrics");
        posted.remove("user_data");
        String id = text(entry, "id", "id");
        JsonArray found = new JsonArray();
        JsonObject match = entry.has("match") ? Screens.fill(entry.get("match"), member.templateValues()).getAsJsonObject() : new JsonObject();
        for (Map.Entry<String, JsonElement> value : match.entrySet()) {
            if (!text(posted, value.getKey(), "").equals(value.getValue().getAsString())) {
                return ApiServer.Reply.error(404, 5, "Record not found.");
            }
        }
        if (entry.has("password")) {
            JsonObject names = entry.getAsJsonObject("password");
            String next = text(posted, text(names, "new", "password"), "");
            String refusal = null;
            if (next.isEmpty() || !next.equals(text(posted, text(names, "confirm", "password_confirmation"), ""))) {
                refusal = "The new password and its confirmation don't match.";
            } else if (!member.changePassword(text(posted, text(names, "current", "old_password"), ""), next)) {
                refusal = "The current password is not right.";
            }
            if (refusal != null) {
                JsonObject body = new JsonObject();
                JsonArray errors = new JsonArray();
                errors.add(refusal);
                body.add("errors", errors);
                return new ApiServer.Reply(200, body);
            }
        }
        if (entry.has("values")) {
            JsonObject values = Screens.fill(entry.get("values"), posted).getAsJsonObject();
            for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                posted.add(value.getKey(), value.getValue());
            }
        }
        for (JsonElement name : entry.has("mask") ? entry.getAsJsonArray("mask") : new JsonArray()) {
            String value = text(posted, name.getAsString(), "");
            int shown = Math.max(0, value.length() - 4);
            posted.addProperty(name.getAsString(), "*".repeat(shown) + value.substring(shown));
        }
        synchronized (member.records) {
            if (entry.has("set")) {
                JsonObject record = object(member.records, entry.get("set").getAsString());
                for (Map.Entry<String, JsonElement> value : posted.entrySet()) {
                    record.add(value.getKey(), value.getValue());
                }
            }
            if (entry.has("keep")) {
                keep(list(member.records, entry.get("keep").getAsString()), id, posted);
            }
            if (entry.has("remove")) {
                JsonArray list = list(member.records, entry.get("remove").getAsString());
                JsonObject item = find(list, id, text(posted, id, ""));
                if (item != null) {
                    list.remove(item);
                }
            }
            if (entry.has("search")) {
                found = search(entry.getAsJsonObject("search"), member, posted);
            }
        }
        JsonObject values = member.templateValues();
        values.add("found", found);
        JsonObject body = entry.has("answer")
                ? Screens.fill(entry.getAsJsonObject("answer"), values).getAsJsonObject() : new JsonObject();
        JsonArray names = new JsonArray();
        if (entry.has("show")) {
            names.add(entry.get("show"));
            body.addProperty("show_screens", true);
        }
        names.addAll(entry.has("screens") ? entry.getAsJsonArray("screens") : new JsonArray());
        JsonArray sent = new JsonArray();
        for (JsonElement name : names) {
            JsonObject screen = screens.byName(name.getAsString());
            if (screen == null) {
                return ApiServer.Reply.error(404, 5, "No such screen: " + name.getAsString());
            }
            sent.add(Screens.fill(screen, values));
        }
        if (sent.size() > 0) {
            body.add("screens", sent);
        }
        return new ApiServer.Reply(200, body);
    }

    /** Updates the item with the posted id, or adds the posted values as an item with a new id. */
    private static void keep(JsonArray list, String id, JsonObject posted) {
        JsonObject item = posted.has(id) ? find(list, id, text(posted, id, "")) : null;
        if (item == null) {
            item = new JsonObject();
            int next = 1;
            for (JsonElement e : list) {
                try {
                    next = Math.max(next, Integer.parseInt(text(e.getAsJsonObject(), id, "0")) + 1);
                } catch (NumberFormatException ignored) {
                    // an id that is no number leaves the next one as it is
                }
            }
            item.addProperty(id, String.valueOf(next));
            list.add(item);
        }
        for (Map.Entry<String, JsonElement> value : posted.entrySet()) {
            if (!value.getKey().equals(id)) {
                item.add(value.getKey(), value.getValue());
            }
        }
    }

    private JsonArray search(JsonObject spec, Members.Member member, JsonObject posted) {
        String name = spec.get("list").getAsString();
        JsonArray items = member.records.has(name) ? member.records.getAsJsonArray(name)
                : lists.has(name) ? lists.getAsJsonArray(name) : new JsonArray();
        String term = text(posted, text(spec, "param", "term"), "").trim().toLowerCase(Locale.ROOT);
        String key = text(spec, "key", "name");
        JsonArray found = new JsonArray();
        if (term.length() < (spec.has("min") ? spec.get("min").getAsInt() : 0)) {
            return found;
        }
        boolean exact = spec.has("exact") && spec.get("exact").getAsBoolean();
        for (JsonElement item : items) {
            String value = text(item.getAsJsonObject(), key, "").toLowerCase(Locale.ROOT);
            if (exact ? value.equals(term) : value.contains(term)) {
                found.add(item.deepCopy());
            }
        }
        return found;
    }

    private static JsonObject find(JsonArray list, String id, String value) {
        for (JsonElement e : list) {
            if (e.isJsonObject() && text(e.getAsJsonObject(), id, "").equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject object(JsonObject records, String name) {
        if (!records.has(name) || !records.get(name).isJsonObject()) {
            records.add(name, new JsonObject());
        }
        return records.getAsJsonObject(name);
    }

    private static JsonArray list(JsonObject records, String name) {
        if (!records.has(name) || !records.get(name).isJsonArray()) {
            records.add(name, new JsonArray());
        }
        return records.getAsJsonArray(name);
    }

    private static String text(JsonObject object, String key, String otherwise) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? otherwise : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }
}
