/*
 * Source of buffered metrics that callers collect in batches.
 */
package app.metrics;

import rules.Metric;

import java.util.Collection;

public interface MetricSource {
    Collection<Metric> drain();
}
