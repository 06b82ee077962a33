/*
 * Builds screen events for IxsafenAnalytics, each tagged as a SCREEN event together with the flow
 * step it belongs to.
 */
package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.trackers

import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.IxsafenAnalytics
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.AnalyticsEvent
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.AnalyticsFlowStep
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.Event
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.EventType
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.PropertyKey

/**
 * Reports the screens of the capture flows as they show.
 */
internal class ScreenTracker(private val analytics: IxsafenAnalytics) {

    /**
     * Logged with its properties map, e.g. {EVENT_TYPE=SCREEN, STEP=DOCUMENT}.
     */
    fun trackDocumentTypeSelection() {
        analytics.track(
            AnalyticsEvent(
                Event.DOCUMENT_TYPE_SELECTION,
                mapOf(PropertyKey.EVENT_TYPE to EventType.SCREEN, PropertyKey.STEP to AnalyticsFlowStep.DOCUMENT)
            )
        )
    }
}
