/*
 * Activity-type rule that records a name and its start and end times.
 */
package rules;

public class ActivityMetric extends Rule {
    public ActivityMetric(final String name, final long start, final long end) {
        super(MetricType.Activity);
        setName(name);
        setStartTime(start);
        setEndTime(end);
    }
}
