/*
 * Collects timing and bitrate figures for one OpenTok connection. An instance is built from a
 * publisher, a subscriber or a Connection, records its start time and reads an attendee id from
 * the connection data. The stats callbacks then feed byte counts into two BitrateTracker
 * instances, one for audio and one for video. stop() records the end time and finalizes both
 * trackers.
 */
package app.stats

import com.opentok.android.Connection
import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

class ConnectionStats {
    val startTime: Date
    var endTime: Date? = null
        private set

    val connectionId: String
    val attendeeId: String

    val audioStats: BitrateTracker
    val videoStats: BitrateTracker

    constructor(subscriberKit: SubscriberKit) : this(subscriberKit.stream.connection)

    constructor(publisherKit: PublisherKit) : this(publisherKit.stream.connection)

    constructor(connection: Connection) {
        startTime = Calendar.getInstance().time
        connectionId = connection.connectionId

        // Connection data is parsed as JSON. A missing key, or any exception while parsing, yields
        // "0".
        attendeeId = try {
            JSONObject(connection.data).optString("attendeeId", "0")
        } catch (e: Exception) {
            "0"
        }

        audioStats = BitrateTracker()
        videoStats = BitrateTracker()
    }

    /**
     * Counts and averages are kept after stopping. Only the end time changes, and the minimum
     * changes only if it was never measured.
     */
    fun stop() {
        endTime = Calendar.getInstance().time

        audioStats.reset()
        videoStats.reset()
    }

    fun onSubscriberAudioStats(subscriberAudioStats: SubscriberKit.SubscriberAudioStats) {
        audioStats.update(subscriberAudioStats.timeStamp.toDouble(), subscriberAudioStats.audioBytesReceived)
    }

    /**
     * Only the first entry of the array is used, and an empty array is ignored.
     */
    fun onPublisherAudioStats(publisherAudioStats: Array<PublisherKit.PublisherAudioStats>) {
        if (publisherAudioStats.isNotEmpty()) {
            val stats = publisherAudioStats.first()
            audioStats.update(stats.timeStamp.toDouble(), stats.audioBytesSent)
        }
    }

    fun onSubscriberVideoStats(subscriberVideoStats: SubscriberKit.SubscriberVideoStats) {
        videoStats.update(subscriberVideoStats.timeStamp.toDouble(), subscriberVideoStats.videoBytesReceived)
    }

    fun onPublisherVideoStats(publisherVideoStats: Array<PublisherKit.PublisherVideoStats>) {
        if (publisherVideoStats.isNotEmpty()) {
            val stats = publisherVideoStats.first()
            videoStats.update(stats.timeStamp.toDouble(), stats.videoBytesSent)
        }
    }

    class BitrateTracker {
        private var lastTimestamp: Long = 0
        private var lastBytes: Double = 0.0;
        
        var minBitrate = Int.MAX_VALUE.toDouble()
            private set
        var maxBitrate = -1.0
            private set
        var averageBitrate = -1.0
            private set
        var sampleCount = 0
            private set

        /**
         * The first call stores a baseline, with lastTimestamp taking the byte count and lastBytes
         * the timestamp. Later calls compute bits per timestamp unit from the deltas: 1000 bytes
         * at time 1000, then 3000 bytes at time 2000, gives 2000 / 1000 * 8 = 16. A sample with no
         * new bytes returns without moving the baseline, so the next delta spans both intervals.
         */
        fun update(timestamp: Double, bytes: Long) {

            // The first sample only records the baseline
            if (lastBytes == 0.0) {
                lastTimestamp = bytes
                lastBytes = timestamp
                sampleCount++

                return
            }

            val bytesDelta = bytes - lastTimestamp
            val timeDelta = timestamp - lastBytes
            if (bytesDelta == 0.toLong()) {
                return
            }

            val bitrate = bytesDelta.toDouble() / timeDelta * 8

            minBitrate = minBitrate.coerceAtMost(bitrate)
            maxBitrate = maxBitrate.coerceAtLeast(bitrate)
            // The first measurement replaces the -1 sentinel. Later ones fold into a running mean
            // weighted by sampleCount, which also counts the baseline sample.
            averageBitrate = if (averageBitrate == -1.0) bitrate else (averageBitrate * sampleCount + bitrate) / (sampleCount + 1)

            lastTimestamp = bytes
            lastBytes = timestamp
            sampleCount++
        }

        /**
         * Turns an untouched minimum into -1 so it matches the sentinel used by max and average.
         * Other fields are left as they are.
         */
        fun reset() {
            // No bitrate was ever measured
            if (minBitrate == Int.MAX_VALUE.toDouble()) {
                minBitrate = -1.0
            }
        }
    }
}
