package app.call

import com.opentok.android.PublisherKit

/**
 * Measures the local video from the publisher's periodic stats: the average rate of video packets
 * sent per second (one frame takes at least one packet) and the total time in which no video was
 * sent at all.
 */
class VideoQualityTracker {

    /**
     * A negative value means no baseline report has arrived yet.
     */
    private var lastTimestamp = -1.0
    private var lastPackets = 0L
    private var samples = 0
    private var frozenTime = 0L

    /**
     * The running mean of the measured frame rates; 0 until two reports have arrived.
     */
    var averageFps = 0.0
        private set

    fun reset() {
        lastTimestamp = -1.0
        lastPackets = 0L
        samples = 0
        frozenTime = 0L
        averageFps = 0.0
    }

    /**
     * Takes one stats report; only its first entry is read, and a report not later than the last
     * one is ignored.
     */
    fun update(stats: Array<PublisherKit.PublisherVideoStats>) {
        val current = stats.firstOrNull() ?: return
        // The first report only sets the baseline and yields no rate.
        if (lastTimestamp < 0) {
            lastTimestamp = current.timeStamp
            lastPackets = current.videoPacketsSent
            return
        }
        val elapsedMs = current.timeStamp - lastTimestamp
        // Repeated or out-of-order reports leave every value unchanged.
        if (elapsedMs <= 0) return
        // A packet count lower than the last one counts as zero packets, so that interval counts
        // as frozen.
        val packets = (current.videoPacketsSent - lastPackets).coerceAtLeast(0)
        // For example, 150 packets over 5000 ms gives 30 fps.
        val fps = packets * 1000.0 / elapsedMs
        if (packets == 0L) {
            // Any fraction of a millisecond is dropped.
            frozenTime += elapsedMs.toLong()
        }
        // Running mean: with an average of 20 over 3 samples, a rate of 30 gives (60 + 30) / 4 =
        // 22.5.
        averageFps = (averageFps * samples + fps) / (samples + 1)
        samples++
        lastTimestamp = current.timeStamp
        lastPackets = current.videoPacketsSent
    }

    /**
     * The total time in ms in which no video was sent since the last reset.
     */
    fun getTotalTime(): Long = frozenTime
}
