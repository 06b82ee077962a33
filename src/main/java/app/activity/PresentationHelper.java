package app.activity;

import java.util.HashMap;

/**
 * Builds the extras map of an ActivityType event.
 */
public final class PresentationHelper {
    private PresentationHelper() {
    }

    /**
     * A new map holding the one extra; a null value is kept under its key.
     */
    public static HashMap<ActivityExtra, Object> build(ActivityExtra key, Object value) {
        // A new mutable map on each call, so one receiver's changes never reach another's extras.
        HashMap<ActivityExtra, Object> extras = new HashMap<>();
        extras.put(key, value);
        return extras;
    }
}
