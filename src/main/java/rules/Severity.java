package rules;

/**
 * How far a metric is over its threshold: within it, over it, or at least twice over it.
 */
public enum Severity {
    /**
     * In Rule, a ratio of 1.0 or less.
     */
    NONE,
    WARNING,
    /**
     * In Rule, a ratio of 2.0 or more.
     */
    CRITICAL
}
