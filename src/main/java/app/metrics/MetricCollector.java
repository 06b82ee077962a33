/*
 * Buffers metrics of one type. addMetric and drain both lock on the pending list, so adds from
 * other threads are not lost during a drain. Each drain returns what has built up and clears it,
 * so every metric is handed out at most once.
 */
package app.metrics;

import rules.Metric;
import rules.MetricType;

import app.logging3.Logger;
import app.logging3.LoggerHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MetricCollector implements MetricSource {
    private static final Logger log = LoggerHolder.getLogger();
    private final ArrayList<Metric> pending = new ArrayList<>();
    private final MetricType type;

    @Override
    public Collection<Metric> drain() {
        synchronized (this.pending) {
            // An empty buffer returns Collections.emptyList(), which cannot be modified; otherwise
            // the caller gets a new copy it owns.
            if (this.pending.size() == 0) {
                return Collections.emptyList();
            }
            ArrayList<Metric> copy = new ArrayList<>(this.pending);
            this.pending.clear();
            return copy;
        }
    }

    public void addMetric(Metric metric) {
        synchronized (this.pending) {
            // Null metrics are dropped silently.
            if (metric != null) {
                pending.add(metric);
            }
        }
    }

    public MetricCollector(MetricType type) {
        this.type = type;
    }
}
