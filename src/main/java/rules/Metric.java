/*
 * Read-only contract for a metric: timing, threshold, ratio, weight, tag, type and severity level.
 */
package rules;

public interface Metric {
    boolean isActive();
    long getStart();
    long getEnd();
    long getDuration();
    double getThreshold();
    String getTag();
    double getRatio();
    String getName();
    MetricType getType();
    double getWeight();
    Severity getLevel();
}
