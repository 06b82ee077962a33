package app.util;

public class StringUtils {

    /**
     * A null string throws a NullPointerException here and is not treated as blank.
     */
    public static boolean isBlank(String str) {
        return str.trim().length() == 0;
    }
}
