package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain

/**
 * What an event records: the flow starting or ending, a screen shown, a member's action, or a
 * view such as an alert.
 */
enum class EventType {
    /**
     * The value of the EVENT_TYPE property.
     */
    FLOW,
    SCREEN,
    ACTION,
    VIEW
}
