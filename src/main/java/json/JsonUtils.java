package json;

import org.json.JSONObject;

/**
 * Turns JSON objects into their text form.
 */
public final class JsonUtils {
    private JsonUtils() {
    }

    /**
     * The compact JSON text of the object, as sent in request bodies and headers and kept in the
     * database.
     */
    public static String toJsonString(JSONObject json) {
        return json.toString();
    }
}
