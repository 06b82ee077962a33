package app.ui

/**
 * High-level event categories
 */
public enum class EventCategory {
    /**
     * Top-level grouping used to categorize tracked events.
     */
    NETWORK, SCREEN, ACTION, ACTIVITY, UI
}
