/*
 * Keeps one ConnectionStats per OpenTok stream and routes each stats callback to it by stream ID.
 * Streams are registered with addPublisher or addSubscriber, and callbacks for unregistered
 * streams are dropped. publish() turns the current figures into summaries and passes them to the
 * listener, if one is set.
 */
package app.stats

import model.BitrateSummary
import model.StatsListener
import model.StreamStatsSummary
import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

class VideoStatsCollector(private val statsListener: StatsListener?) {

    /**
     * Keyed by stream ID. Adding the same stream again replaces its entry and discards the earlier
     * figures.
     */
    private val connections = HashMap<String, ConnectionStats>()

    private fun ConnectionStats.BitrateTracker.toBitrateSummary() = BitrateSummary(
        minBitrate,
        maxBitrate,
        averageBitrate,
        sampleCount
    )

    /**
     * Builds the bitrate summaries from the values at call time, so later updates do not change a
     * published map.
     */
    private fun snapshot(): Map<String, StreamStatsSummary> {
        return connections.mapValues {
            StreamStatsSummary(
                it.value.startTime,
                it.value.endTime,
                it.value.connectionId,
                it.value.attendeeId,
                it.value.audioStats.toBitrateSummary(),
                it.value.videoStats.toBitrateSummary()
            )
        }
    }

    /**
     * Stopped entries stay in the map and keep appearing in later snapshots, with their end time
     * set.
     */
    fun stopAll() {
        connections.values.forEach { it.stop() }
    }

    fun publish() {
        val statsSnapshot = snapshot()
        statsListener?.onStreamStats(statsSnapshot)
    }

    fun addPublisher(publisher: PublisherKit) {
        connections[publisher.stream.streamId] = ConnectionStats(publisher)
    }

    fun addSubscriber(subscriber: SubscriberKit) {
        connections[subscriber.stream.streamId] = ConnectionStats(subscriber)
    }

    fun stopStream(streamId: String) {
        connections[streamId]?.stop()
    }

    /**
     * A publisher that has no stream yet is skipped rather than looked up.
     */
    fun onPublisherAudioStats(publisher: PublisherKit, stats: Array<PublisherKit.PublisherAudioStats>) {
        publisher.stream?.also {
            val id = it.streamId
            connections[id]?.onPublisherAudioStats(stats)
        }
    }

    fun onSubscriberAudioStats(subscriber: SubscriberKit, stats: SubscriberKit.SubscriberAudioStats) {
        val id = subscriber.stream.streamId
        connections[id]?.onSubscriberAudioStats(stats)
    }

    fun onPublisherVideoStats(publisher: PublisherKit, stats: Array<PublisherKit.PublisherVideoStats>) {
        publisher.stream?.also {
            val id = it.streamId
            connections[id]?.onPublisherVideoStats(stats)
        }
    }

    fun onSubscriberVideoStats(subscriber: SubscriberKit, stats: SubscriberKit.SubscriberVideoStats) {
        val id = subscriber.stream.streamId
        connections[id]?.onSubscriberVideoStats(stats)
    }
}
