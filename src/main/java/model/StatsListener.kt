package model

/**
 * Receives the video call's log events and stream statistics.
 */
interface StatsListener {

    /**
     * One event of the call, as attributes (the status under "log_status_cd").
     */
    fun onLogEvent(attributes: Map<String, String>)

    /**
     * The statistics of each stream, keyed by stream id.
     */
    fun onStreamStats(stats: Map<String, StreamStatsSummary>)
}
