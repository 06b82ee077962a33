/*
 * Buffers activity timing metrics. Each TransactionData yields two ActivityMetric entries with the
 * same start and end times, one under its metric name and one under its background metric name.
 */
package app.metrics;

import rules.ActivityMetric;
import rules.MetricType;

import transactions.TransactionData;

public class ActivityMetrics extends MetricCollector {

    public void addActivityMetrics(TransactionData transactionData) {
        addMetric(new ActivityMetric(transactionData.getMetricName(), transactionData.getStartTime(), transactionData.getEndTime()));
        addMetric(new ActivityMetric(transactionData.getBackgroundMetricName(), transactionData.getStartTime(), transactionData.getEndTime()));
    }

    public ActivityMetrics() {
        super(MetricType.Activity);
    }
}
