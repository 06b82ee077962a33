/*
 * Method-type rule filled in at construction with name, method name, start, end, duration and
 * action target.
 */
package rules;

import actions.ActionTarget;

public class MethodMetric extends TypedRule {
    public MethodMetric(final String name, final String method, final long startTime, final long endTime, final long duration, final ActionTarget target) {
        super(MetricType.Method);
        setName(name);
        setMethodName(method);
        setStartTime(startTime);
        setEndTime(endTime);
        setDuration(duration);
        setTarget(target);
    }
}
