package app.activity;

/**
 * Keys of the extras that go with an ActivityType event.
 */
public enum ActivityExtra {
    /**
     * The other screen of the event: the one that was popped, pushed over or dismissed.
     */
    FROM_CONTROLLER
}
