package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain

/**
 * One analytics event: its name and its properties.
 */
open class AnalyticsEvent(
    val event: Event,
    val properties: Map<PropertyKey, Any>
)
