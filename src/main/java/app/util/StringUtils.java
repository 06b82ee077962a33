package app.util;

public class StringUtils {

    /**
     * A null string throws a NullPointerException here and is not treated as blank.
     */
    public static boolean isBlank(String str) {
        return str.trim().length() == 0;
    }

    /**
     * The string without the suffix when it ends with it, else the string itself; "a//" with "/"
     * gives "a/".
     */
    public static String removeSuffix(String str, String suffix) {
        return str.endsWith(suffix) ? str.substring(0, str.length() - suffix.length()) : str;
    }
}
