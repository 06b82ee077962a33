/*
 * Combines the values' hash codes in order, multiplying by 31 each step and counting null as 0.
 */
package hashing;

public class HashUtils {
    public static <T> int hashAll(T... objects) {
        int result = 0;
        for (T object : objects) {
            result = 31 * result + (object != null ? object.hashCode() : 0);
        }

        return result;
    }
}
