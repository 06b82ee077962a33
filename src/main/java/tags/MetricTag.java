package tags;

/**
 * A value that qualifies a metric's name, such as the scope or the name of an external call.
 */
public final class MetricTag {
    private final String value;

    /**
     * The value is kept as given, and null is not rejected.
     */
    public MetricTag(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
