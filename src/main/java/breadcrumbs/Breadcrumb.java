package breadcrumbs;

import rules.MetricType;

/**
 * A named record of something that happened, of one metric type, with the time it was made.
 */
public class Breadcrumb {
    /**
     * Fixed when the crumb is made; name and timestamp stay null and 0 until they are set.
     */
    private final MetricType type;
    private String name;
    private long timestamp;

    public Breadcrumb(MetricType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * When the crumb was made, in milliseconds since the epoch.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
