// Stand-in for the Piwik Android SDK (org.piwik.sdk.extra.TrackHelper), which no registry here serves.
package org.piwik.sdk.extra;

import org.piwik.sdk.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds a hit: custom dimensions first, then a screen view or an event, handed to a tracker with
 * with(tracker).
 */
public class TrackHelper {
    private final Map<String, String> params = new HashMap<>();

    private TrackHelper() {
    }

    public static TrackHelper track() {
        return new TrackHelper();
    }

    /**
     * Sets custom dimension id to value ("dimension<id>"); a later value for the same id wins.
     */
    public TrackHelper dimension(int id, String value) {
        params.put("dimension" + id, value);
        return this;
    }

    public Screen screen(String path) {
        params.put("url", path);
        return new Screen(params);
    }

    public EventBuilder event(String category, String action) {
        params.put("e_c", category);
        params.put("e_a", action);
        return new EventBuilder(params);
    }

    /** A screen view hit. */
    public static class Screen {
        private final Map<String, String> params;

        Screen(Map<String, String> params) {
            this.params = params;
        }

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }

    /** An event hit: category, action and an optional name. */
    public static class EventBuilder {
        private final Map<String, String> params;

        EventBuilder(Map<String, String> params) {
            this.params = params;
        }

        public EventBuilder name(String name) {
            params.put("e_n", name);
            return this;
        }

        public void with(Tracker tracker) {
            tracker.track(params);
        }
    }
}
