/*
 * Custom-type rule holding an EventData limiter built from the name, weight, byte count and cpu
 * value.
 */
package rules;

import events.EventData;

public class CustomMetric extends TypedRule {
    private EventData limiter;

    /**
     * The no-argument form leaves limiter null.
     */
    public CustomMetric() {
        super(MetricType.Custom);
    }

    public CustomMetric(final String name, final int bytes, final double wt, final double cpu) {
        this();
        setName(name);
        limiter = new EventData(name);
        limiter.setWeight(wt);
        limiter.setBytes(bytes);
        limiter.setCpu(cpu);
    }

    public EventData getLimiter() {
        return limiter;
    }
}
