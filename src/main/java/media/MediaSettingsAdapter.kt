package media

import model.StatsListener
import model.StreamStatsSummary

/**
 * Hands the call's log events and stream statistics to the room's [MediaSettings]; without one,
 * they are dropped.
 */
class MediaSettingsAdapter(private val settings: MediaSettings?) : StatsListener {

    override fun onLogEvent(attributes: Map<String, String>) {
        // settings is fixed at construction, so with null every event of this adapter is dropped.
        settings?.onCallEvent(attributes)
    }

    override fun onStreamStats(stats: Map<String, StreamStatsSummary>) {
        settings?.onStreamStats(stats)
    }
}
