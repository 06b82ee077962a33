package app.video

import logging3.Logger
import java.util.concurrent.TimeUnit

/**
 * Measures how long the room has had a remote participant: [start] opens a span (a running one is
 * kept), [stop] closes it and logs its length and whether it reached the active threshold of
 * [activeValue] [activeUnit].
 */
class SessionDurationTracker(
    private val logger: Logger?,
    private val activeUnit: TimeUnit,
    private val activeValue: Int
) {
    private var startedAt: Long? = null

    fun start() {
        if (startedAt == null) {
            startedAt = System.currentTimeMillis()
        }
    }

    fun stop() {
        val start = startedAt ?: return
        startedAt = null
        val durationMillis = System.currentTimeMillis() - start
        val active = durationMillis >= activeUnit.toMillis(activeValue.toLong())
        logger?.info("Session span of ${durationMillis / 1000} s, active: $active")
    }
}
