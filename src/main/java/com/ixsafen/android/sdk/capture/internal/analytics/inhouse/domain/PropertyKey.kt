package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain

/**
 * Keys of the properties an event carries.
 */
enum class PropertyKey {
    /**
     * The keys of AnalyticsEvent.properties. The type of each value depends on its key.
     */
    EVENT_TYPE,
    STEP,
    VIDEO_CAPTURE_STEP,
    DURATION,
    UI_ALERTS
}
