package settings;

import java.util.EnumSet;
import java.util.Set;

/**
 * Optional behaviours that are on or off for the whole process. Each starts at its default; a
 * feature that records what the member's requests carry (response bodies) is off by default.
 */
public enum Feature {
    HttpResponseBodyCapture(false);

    /**
     * Read and changed only inside the synchronized methods below.
     */
    private static final Set<Feature> enabled = EnumSet.noneOf(Feature.class);

    static {
        // Static blocks run after the enum constants are made, so values() is complete here.
        for (Feature feature : values()) {
            if (feature.enabledByDefault) {
                enabled.add(feature);
            }
        }
    }

    private final boolean enabledByDefault;

    Feature(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }

    public static synchronized boolean isEnabled(Feature feature) {
        return enabled.contains(feature);
    }

    public static synchronized void enable(Feature feature) {
        enabled.add(feature);
    }

    public static synchronized void disable(Feature feature) {
        enabled.remove(feature);
    }
}
