package actions;

/**
 * The kind of work a timed method does, under which its metric is grouped.
 */
public enum ActionTarget {
    /**
     * NONE puts the metric under no particular kind of work.
     */
    NONE,
    VIEW,
    DATABASE,
    JSON,
    IMAGE,
    NETWORK
}
