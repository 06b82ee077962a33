/*
 * Helpers for the session code: logger decorators that attach member, RTC session and provider
 * attributes, a view detacher, and text formatters for OpenTok subscriber and publisher stats.
 */
package app.video.session

import android.view.View
import android.view.ViewGroup
import logging3.Logger
import com.opentok.android.PublisherKit
import com.opentok.android.SubscriberKit

/**
 * A null value is logged as the literal text "null", so the attribute key is always present.
 */
internal fun Logger.withMember(member: String?) = this.withAttributes(mapOf("member" to (member ?: "null")))

internal fun Logger.withRtcSession(rtcSession: String?) = this.withAttributes(mapOf("rtcsession" to (rtcSession ?: "null")))

internal fun Logger.withProvider(provider: String) = this.withAttributes(
        mapOf(
            "subsystem" to "tdh.comm.session",
            "category" to "rtc",
            "cpasprovider" to provider
        )
)

/**
 * Does nothing when the view is null or its parent is not a ViewGroup.
 */
internal fun View?.removeFromParent() = (this?.parent as? ViewGroup)?.removeView(this)

/**
 * trimIndent strips the shared leading indent and drops the blank first and last lines of the raw
 * string.
 */
internal fun SubscriberKit.SubscriberAudioStats.formatAudioStats(): String =
    """
        {
            timestamp: $timeStamp,
            audioBytesReceived: $audioBytesReceived,
            audioPacketsLost: $audioPacketsLost,
            audioPacketsReceived: $audioPacketsReceived
    """.trimIndent()

internal fun SubscriberKit.SubscriberVideoStats.formatVideoStats(): String =
    """
        {
            timestamp: $timeStamp,
            videoBytesReceived: $videoBytesReceived,
            videoPacketsLost: $videoPacketsLost,
            videoPacketsReceived: $videoPacketsReceived
    """.trimIndent()

/**
 * Only the number of entries is reported, not any of their values.
 */
internal fun Array<PublisherKit.PublisherAudioStats>.describeAudioStats(): String =
    "size: $size"

internal fun Array<PublisherKit.PublisherVideoStats>.describeVideoStats(): String =
    "size: $size"
