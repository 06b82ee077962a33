/*
 * Turns each finished trace into a MethodMetric by copying its name, method, start, end, duration
 * and category.
 */
package app.metrics;

import rules.MethodMetric;
import rules.MetricType;

import com.newrelic.agent.android.tracing.Trace;

public class TraceMetrics extends MetricCollector {

    public void recordTrace(Trace trace) {
        addMetric(new MethodMetric(trace.name, trace.method, trace.startTime, trace.endTime, trace.duration, trace.category));
    }

    public TraceMetrics() {
        super(MetricType.Method);
    }
}
