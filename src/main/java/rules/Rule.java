package rules;

/**
 * A timed metric of one type with the threshold rule it is checked against: it spans start to end,
 * and counts as active once its duration goes over the threshold.
 */
public class Rule implements Metric {
    /**
     * Duration, in milliseconds, that a metric may take before its rule is active.
     */
    public static final long DEFAULT_THRESHOLD_MS = 1000;

    private final MetricType type;
    private String name;
    private String methodName;
    private long startTime;
    private long endTime;
    /**
     * Negative until set; until then the duration is the span from start to end.
     */
    private long duration = -1;

    public Rule(final MetricType type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * True when the metric took longer than its threshold.
     */
    @Override
    public boolean isActive() {
        return getDuration() > getThreshold();
    }

    @Override
    public long getStart() {
        return startTime;
    }

    @Override
    public long getEnd() {
        return endTime;
    }

    /**
     * The duration that was set, else the span from start to end (0 while there is no end).
     */
    @Override
    public long getDuration() {
        // A set duration of 0 counts as set; only a negative one falls back to the span.
        if (duration >= 0) {
            return duration;
        }
        // An end at or before start means there is no end yet, which gives 0 rather than a
        // negative span.
        return endTime > startTime ? endTime - startTime : 0;
    }

    @Override
    public double getThreshold() {
        return DEFAULT_THRESHOLD_MS;
    }

    /**
     * The method the metric measures, else its name.
     */
    @Override
    public String getTag() {
        return methodName != null ? methodName : name;
    }

    /**
     * Duration over threshold: 1.0 is exactly at the threshold.
     */
    @Override
    public double getRatio() {
        // Example: 2500 ms over the 1000 ms threshold gives 2.5.
        return getDuration() / getThreshold();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MetricType getType() {
        return type;
    }

    /**
     * The whole span from start to end, in milliseconds, which the duration is a part of.
     */
    @Override
    public double getWeight() {
        // When start and end give no span, for instance when only a duration was set, the weight
        // is the duration.
        return endTime > startTime ? endTime - startTime : getDuration();
    }

    /**
     * NONE within the threshold, WARNING over it, CRITICAL at twice it or more.
     */
    @Override
    public Severity getLevel() {
        double ratio = getRatio();
        // Example: 2000 ms gives 2.0, which is already CRITICAL; 1000 ms gives exactly 1.0, which
        // stays NONE.
        if (ratio >= 2) {
            return Severity.CRITICAL;
        }
        return ratio > 1 ? Severity.WARNING : Severity.NONE;
    }
}
