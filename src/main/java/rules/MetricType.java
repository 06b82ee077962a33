/*
 * Kinds of metric that each rule subclass passes to its constructor.
 */
package rules;

public enum MetricType {
    Network,
    HttpError,
    Method,
    Activity,
    Custom,
    Any,
    Machine
}
