package model

/**
 * Bitrates of one medium of a stream, in bits per stats time unit; -1.0 when none was measured.
 */
data class BitrateSummary(
    val minBitrate: Double,
    val maxBitrate: Double,
    val averageBitrate: Double,
    val sampleCount: Int
)
