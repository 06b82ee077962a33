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

    /**
     * Reads a boolean written as text: "true" or "false" in any letter case, with surrounding
     * spaces ignored.
     *
     * @return the boolean, or null when the text is null or neither word
     */
    public static Boolean parseBooleanOrNull(String str) {
        if (str == null) {
            return null;
        }
        String trimmed = str.trim();
        if (trimmed.equalsIgnoreCase("true")) {
            return Boolean.TRUE;
        } else if (trimmed.equalsIgnoreCase("false")) {
            return Boolean.FALSE;
        }
        return null;
    }

    /**
     * @return true when {@code str} holds {@code search}; false when either is null
     */
    public static boolean contains(String str, String search) {
        return str != null && search != null && str.contains(search);
    }
}
