package app.call

/**
 * When [isEnabled], the local video counts as low quality while its average frame rate is below
 * [minFps] or it has been frozen for more than [maxTotalTime] ms in all.
 */
data class StreamQualityConfig(
    val isEnabled: Boolean = true,
    val minFps: Double = 7.0,
    val maxTotalTime: Long = 5000L
)
