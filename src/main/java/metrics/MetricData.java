package metrics;

/**
 * A measured value of a metric, queued by TaskQueue and handed to the harvest as it is.
 */
public class MetricData {
}
