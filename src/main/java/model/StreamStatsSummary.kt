package model

import java.util.Date

/**
 * The statistics of one stream: when it started and stopped, whose it is, and its audio and video
 * bitrates.
 */
data class StreamStatsSummary(
    val startTime: Date,
    val endTime: Date?,
    val connectionId: String,
    val attendeeId: String,
    val audio: BitrateSummary,
    val video: BitrateSummary
)
