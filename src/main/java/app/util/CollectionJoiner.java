package app.util;

import android.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * Simple utility for stringifying {@link List}s and {@link Map}s
 */
public class CollectionJoiner {

    /**
     * Convenience version of {@link #joinListWithAffixes(List, String, String, String)}
     * with default empty prefix and suffix
     */
    public static String joinList(List<?> list, String delimiter) {
        return joinListWithAffixes(list, delimiter, "", "");
    }

    /**
     * Convert a {@link List} to a delimited string
     * @param list the items to process
     * @param delimiter a string to insert between items
     * @param prefix a string prepended to the entire delimited string
     * @param suffix a string appended to the entire delimited string
     * @return a {@link String} containing all items in the list separated
     * with {@code delimiter}, starting with {@code prefix}, and ending with {@code suffix}.
     */
    public static String joinListWithAffixes(List<?> list, String delimiter, String prefix, String suffix) {
        // A null list yields the literal "null" with no prefix or suffix, while an empty list
        // yields prefix plus suffix.
        if (list == null) {
            return "null";
        }
        StringBuilder builder = new StringBuilder(prefix);
        // The delimiter starts empty and is set after the first item, so it lands only between
        // items, for example [a,b] with "," gives "a,b".
        String delim = "";
        for (Object item : list) {
            builder.append(delim);
            // A null element throws a NullPointerException here.
            builder.append(item.toString());
            delim = delimiter;
        }
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Convenience method for joining a {@link Map} with a specified {@code prefix}
     *  and the newline delimiter
     */
    public static String joinMap(Map<?, ?> map, String prefix) {
        return joinMapToString(map, prefix, "\n");
    }

    /**
     * Map Converter
     * @param map the map to process
     * @param prefix a string inserted before each {@code Map} entry's {@code key}
     * @param delimiter a string to insert between entries
     * @return a {@link String} containing all map entries separated
     * by {@code delimiter}
     */
    public static String joinMapToString(Map<?, ?> map, String prefix, String delimiter) {
        return buildMapString(map, prefix, delimiter).toString();
    }

    /**
     * This method constructs a {@link StringBuilder} with the map contents.  Because the
     * {@link StringBuilder} is returned here, conversion must be done elsewhere
     * @param map the map to process
     * @param prefix a string inserted before each {@code Map} entry's {@code key}
     * @param delimiter a string to insert between entries
     * @return see {@link StringBuilder}
     */
    public static StringBuilder buildMapString(Map<?, ?> map, String prefix, String delimiter) {
        StringBuilder sb = new StringBuilder();
        if (map == null) {
            // appened string when map is null
            sb.append("null");
        } else {
            String delim = "";
            for (Object key : map.keySet()) {
                // A null key or null value throws a NullPointerException at toString, and entry
                // order follows the map's iteration order.
                Object val = map.get(key);
                sb.append(delim);
                sb.append(prefix)
                        .append(key.toString())
                        .append("=")
                        .append(val.toString());
                delim = delimiter;
            }
        }
        return sb;
    }

    /**
     * Convenience version of {@link #joinPairsWithSeparator(List, String, String)} with
     * the default newline separator
     */
    public static String joinPairs(List<? extends Pair<?, ?>> list, String prefix) {
        return joinPairsWithSeparator(list, prefix, "\n");
    }

    public static String joinPairsWithSeparator(List<? extends Pair<?, ?>> list, String prefix, String separator) {
        // A null list yields the text "null", and an empty list yields "".
        if (list == null) {
            return "null";
        } else {
            StringBuilder sb = new StringBuilder();
            String delim = "";
            for (Pair<?, ?> pair : list) {
                // String.valueOf lets null pair members print as "null" instead of throwing.
                sb.append(delim)
                        .append(prefix)
                        .append(String.valueOf(pair.first))
                        .append("=")
                        .append(String.valueOf(pair.second));

                delim = separator;
            }
            return sb.toString();
        }
    }
}
