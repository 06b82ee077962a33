package media

import model.StreamStatsSummary

/**
 * Receives the video room's call events and stream statistics, for the app's analytics.
 */
interface MediaSettings {
    /**
     * Gets the attributes of StatsListener.onLogEvent as they are, through MediaSettingsAdapter.
     */
    fun onCallEvent(attributes: Map<String, String>)

    fun onStreamStats(stats: Map<String, StreamStatsSummary>)
}
