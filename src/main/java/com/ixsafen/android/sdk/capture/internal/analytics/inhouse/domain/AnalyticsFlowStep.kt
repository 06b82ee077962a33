package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain

/**
 * The part of the flow an event belongs to.
 */
enum class AnalyticsFlowStep {
    /**
     * The value of the STEP property, as ScreenTracker sends it.
     */
    DOCUMENT,
    FACE
}
