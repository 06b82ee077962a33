package transactions;

/**
 * The time span of one activity (screen) from when it started to when it ended, and the metric
 * names it is recorded under while in the foreground and in the background.
 */
public class TransactionData {
    private final String activityName;
    private final long startTime;
    private final long endTime;

    /**
     * The times are kept as given; nothing checks that the end comes after the start.
     */
    public TransactionData(String activityName, long startTime, long endTime) {
        this.activityName = activityName;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * "Activity/" and the activity's name.
     */
    public String getMetricName() {
        // Example: activity "Login" gives "Activity/Login", and in the background
        // "Activity/Background/Login".
        return "Activity/" + activityName;
    }

    /**
     * "Activity/Background/" and the activity's name.
     */
    public String getBackgroundMetricName() {
        return "Activity/Background/" + activityName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
