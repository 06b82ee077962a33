package parsing;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * Reads JSON text into objects with Gson.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Reads the text as an object of the given class with the given Gson.
     *
     * @return the object, or null when the text is null or does not hold such an object
     */
    public static <T> T fromJson(Gson gson, String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        try {
            // JsonSyntaxException and JsonIOException extend JsonParseException, so malformed text
            // gives null; other runtime errors still throw.
            return gson.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
