/*
 * Null checks that return their argument. requireNonNull throws NullPointerException with the
 * message, while requireNonNullOrThrow throws a plain RuntimeException.
 */
package app.util;

import java.util.Objects;

public class ObjectUtils {

    public static <T> T requireNonNull(T object, String message) {
        Objects.requireNonNull(object, message);
        return object;
    }

    public static <T> T requireNonNullOrThrow(T object, String message) {
        if (object == null) {
            throw new RuntimeException(message);
        }
        return object;
    }


}
