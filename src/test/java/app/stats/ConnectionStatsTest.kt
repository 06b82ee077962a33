/*
 * Checks a bitrate tracker that turns cumulative byte counts stamped with a time into
 * bits-per-unit rates, and a video logger that forwards one status attribute per event to a
 * listener. The first update only sets the baseline, and each later update that brings new bytes
 * measures the delta since the last counted sample. Reset keeps a measured minimum and leaves an
 * unmeasured one at -1.
 */
package app.stats

import org.junit.Assert.assertEquals
import org.junit.Test

class ConnectionStatsTest {

    @Test
    fun firstSampleIsTheBaselineAndBitratesFollowTheDeltas() {
        val tracker = ConnectionStats.BitrateTracker()
        // The first call has nothing earlier to subtract from, so the average stays at the
        // unmeasured marker -1 even though the count already includes this sample.
        tracker.update(1000.0, 10_000)
        assertEquals(1, tracker.sampleCount)
        assertEquals(-1.0, tracker.averageBitrate, 0.0)

        // 5000 bytes over 1000 time units is 40 bits per unit.
        tracker.update(2000.0, 15_000)
        // 10000 bytes over 1000 units is 80.
        tracker.update(3000.0, 25_000)

        // Min and max come from the two measured rates only; the baseline adds no rate of its own.
        assertEquals(40.0, tracker.minBitrate, 0.0)
        assertEquals(80.0, tracker.maxBitrate, 0.0)
        assertEquals(3, tracker.sampleCount)
        // Running mean over the two measured samples and the baseline count: (40 * 2 + 80) / 3.
        assertEquals((40.0 * 2 + 80.0) / 3, tracker.averageBitrate, 1e-9)
    }

    @Test
    fun sampleWithoutNewBytesIsSkipped() {
        val tracker = ConnectionStats.BitrateTracker()
        tracker.update(1000.0, 10_000)
        // Equal byte counts give no delta, so this sample is not counted and the baseline time
        // stays at 1000.
        tracker.update(2000.0, 10_000)
        assertEquals(1, tracker.sampleCount)

        // The next delta spans the skipped sample: 5000 bytes over 2000 units.
        tracker.update(3000.0, 15_000)
        assertEquals(20.0, tracker.maxBitrate, 0.0)
    }

    @Test
    fun resetMarksAnUnmeasuredMinimum() {
        val tracker = ConnectionStats.BitrateTracker()
        tracker.reset()
        assertEquals(-1.0, tracker.minBitrate, 0.0)

        val measured = ConnectionStats.BitrateTracker()
        measured.update(1000.0, 1_000)
        measured.update(2000.0, 2_000)
        measured.reset()
        // 1000 bytes over 1000 units is 8 bits per unit, and reset leaves that measured minimum in
        // place.
        assertEquals(8.0, measured.minBitrate, 0.0)
    }

    @Test
    fun videoLoggerSendsOneStatusPerEvent() {
        val events = mutableListOf<Map<String, String>>()
        // The anonymous listener records each attribute map in arrival order and ignores stream
        // statistics.
        val logger = VideoLogger(object : model.StatsListener {
            override fun onLogEvent(attributes: Map<String, String>) {
                events.add(attributes)
            }

            override fun onStreamStats(stats: Map<String, model.StreamStatsSummary>) = Unit
        })
        logger.sessionConnected()
        logger.subscriberVideoDisabled()

        // Each call yields a single-entry map under log_status_cd whose value names the event.
        assertEquals(
            listOf(
                mapOf("log_status_cd" to "SESSION_SESSION_CONNECTED"),
                mapOf("log_status_cd" to "SUBSCRIBER_VIDEO_DISABLED")
            ),
            events
        )
        // Without a listener nothing happens.
        VideoLogger(null).sessionError()
    }
}
