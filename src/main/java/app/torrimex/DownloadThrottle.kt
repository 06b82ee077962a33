/*
 * Decides whether a background download is due by comparing the current time with one last-run
 * timestamp kept in SdkConfig, and records new runs there. Because every caller reads and writes
 * that same timestamp, a run by one task restarts the window for the others.
 */
package app.torrimex

import com.gardafen.members.sdk.SdkConfig
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Shared throttle used by background bootstrap and logged-in downloads.
 */
internal object DownloadThrottle {

    private var clock: ThrottleClock = object : ThrottleClock {
        override fun now(): Long = System.currentTimeMillis()
        // The default argument is not used; the value is read from SdkConfig.
        override fun getLastRun(default: Long): Long = SdkConfig.getInstance().lastBackgroundDownloadTime()
        override fun setLastRun(lastRun: Long) = SdkConfig.getInstance().setLastBackgroundDownloadTime(lastRun)
    }

    interface ThrottleClock {
        fun now(): Long
        fun getLastRun(default: Long): Long
        fun setLastRun(lastRun: Long)
    }

    fun hasIntervalElapsed(interval: Duration): Boolean {
        val lastRun = clock.getLastRun(-1L)
        // A stored -1 means no run was ever recorded, so the check passes. Otherwise, a last run
        // 45000 ms ago passes a 30-second interval but not a 30-minute one.
        return lastRun == -1L || clock.now() - lastRun >= interval.inWholeMilliseconds
    }

    @JvmStatic
    fun isIntervalElapsed(intervalSeconds: Int, unit: DurationUnit): Boolean =
        hasIntervalElapsed(intervalSeconds.toDuration(unit))

    @JvmStatic
    fun recordRun() = clock.setLastRun(clock.now())
}
