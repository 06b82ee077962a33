package task;

import app.metrics.NetworkMetrics;
import app.metrics.TraceMetrics;

import com.newrelic.agent.android.harvest.Harvest;
import com.newrelic.agent.android.tracing.Trace;

import net.jalvovia.NetworkTransaction;

import rules.Metric;

/**
 * Turns traces and network transactions into metrics and hands them to the harvest. While
 * broadcasting, each one is handed over as soon as it is added; otherwise they are held until
 * {@link #process()}.
 */
final class Measurements {
    private static final TraceMetrics traceMetrics = new TraceMetrics();
    private static final NetworkMetrics networkMetrics = new NetworkMetrics();
    /**
     * Volatile, so a change made on one thread is seen by the threads that add metrics.
     */
    private static volatile boolean broadcasting = true;

    private Measurements() {
    }

    /**
     * Turning broadcasting off holds metrics back until process() is called.
     */
    static void setBroadcasting(boolean broadcasting) {
        Measurements.broadcasting = broadcasting;
    }

    /**
     * Records the trace as a method metric.
     */
    static void addTrace(Trace trace) {
        traceMetrics.recordTrace(trace);
        // The harvest gets this metric, along with anything held back so far, at once.
        if (broadcasting) {
            process();
        }
    }

    /**
     * Records the transaction as a network metric; one whose URL has no domain is dropped.
     */
    static void addTransaction(NetworkTransaction transaction) {
        networkMetrics.recordTransaction(transaction);
        if (broadcasting) {
            process();
        }
    }

    /**
     * Hands every metric recorded so far to the harvest, each exactly once.
     */
    static void process() {
        for (Metric metric : traceMetrics.drain()) {
            Harvest.addMetric(metric);
        }
        for (Metric metric : networkMetrics.drain()) {
            Harvest.addMetric(metric);
        }
    }
}
