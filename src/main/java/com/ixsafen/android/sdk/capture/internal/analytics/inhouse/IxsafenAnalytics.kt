package com.ixsafen.android.sdk.capture.internal.analytics.inhouse

import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.AnalyticsEvent
import com.ixsafen.android.sdk.capture.internal.util.logging.Timber

/**
 * Reports the capture SDK's analytics events; here they go to the SDK's log.
 */
internal class IxsafenAnalytics {
    fun track(event: AnalyticsEvent) {
        // Only logs the event's name and properties, at debug level.
        Timber.d("analytics ${event.event}: ${event.properties}")
    }
}
