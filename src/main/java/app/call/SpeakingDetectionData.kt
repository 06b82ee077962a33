package app.call

/**
 * Speaking detection: an audio level above [threshold] for longer than [startDelay] ms starts
 * speaking; a level below it for longer than [stopDelay] ms stops it.
 */
data class SpeakingDetectionData(
    val threshold: Float = 0.1f,
    val startDelay: Long = 300L,
    val stopDelay: Long = 1500L
)
