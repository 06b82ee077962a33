package app.rtc.wiring

/**
 * The type used for determine which type of tracking mechanism to use and how to parse API responses.
 */
enum class TrackingType {
    /**
     * Indicates that the pinger is tracking provider status.
     */
    PROVIDER,

    /**
     * Indicates that the pinger is used for heartbeat sessions.
     */
    HEARTBEAT
}
