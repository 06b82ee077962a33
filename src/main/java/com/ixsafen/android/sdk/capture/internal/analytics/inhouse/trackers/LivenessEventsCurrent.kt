/*
 * Defines the analytics events for the face capture flow; each one is an AnalyticsEvent built from
 * an Event name and a property map. Screen events share one prebuilt map that tags them as SCREEN
 * events of the FACE step. Upload events build their own ACTION maps. Events that need a value are
 * classes rather than objects, so each instance carries its own map holding that value.
 */
package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.trackers

import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.AnalyticsEvent
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.AnalyticsFlowStep
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.Event
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.EventType
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.PropertyKey
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.UiAlerts

object LivenessEventsCurrent {
    /**
     * Built once and reused by every screen object below, so those events all carry identical
     * EVENT_TYPE and STEP properties.
     */
    private val faceScreenProperties: Map<PropertyKey, Enum<*>> = mapOf(
        PropertyKey.EVENT_TYPE to EventType.SCREEN,
        PropertyKey.STEP to AnalyticsFlowStep.FACE
    )

    object FaceSelfieIntro : AnalyticsEvent(Event.FACE_INTRO, faceScreenProperties)

    object FaceVideoIntro : AnalyticsEvent(Event.FACE_VIDEO_INTRO, faceScreenProperties)

    object FaceVideoCapture : AnalyticsEvent(
        Event.FACE_VIDEO_CAPTURE,
        faceScreenProperties
    )

    object FaceSelfieCapture : AnalyticsEvent(
        Event.FACE_SELFIE_CAPTURE,
        faceScreenProperties
    )

    /**
     * Sent under the same FACE_VIDEO_CAPTURE event as FaceVideoCapture and told apart by
     * VIDEO_CAPTURE_STEP; for example, a step of 2 gives the string "step2".
     */
    class LivenessChallenge(step: Int) : AnalyticsEvent(
        Event.FACE_VIDEO_CAPTURE,
        mapOf(
            PropertyKey.EVENT_TYPE to EventType.SCREEN,
            PropertyKey.STEP to AnalyticsFlowStep.FACE,
            PropertyKey.VIDEO_CAPTURE_STEP to "step$step"
        )
    )

    object FaceSelfieConfirmation : AnalyticsEvent(
        Event.FACE_SELFIE_CONFIRMATION,
        faceScreenProperties
    )

    object FaceVideoConfirmation : AnalyticsEvent(
        Event.FACE_VIDEO_CONFIRMATION,
        faceScreenProperties
    )

    /**
     * Upload events are ACTIONs rather than screens, so they cannot reuse faceScreenProperties.
     */
    object FaceSelfieUploadStarted : AnalyticsEvent(
        Event.FACE_SELFIE_UPLOAD_STARTED,
        mapOf(
            PropertyKey.EVENT_TYPE to EventType.ACTION,
            PropertyKey.STEP to AnalyticsFlowStep.FACE
        )
    )

    /**
     * The duration is stored as given under DURATION, and its unit is left to the caller.
     */
    class FaceSelfieUploadCompleted(duration: Long) : AnalyticsEvent(
        Event.FACE_SELFIE_UPLOAD_COMPLETED,
        mapOf(
            PropertyKey.EVENT_TYPE to EventType.ACTION,
            PropertyKey.STEP to AnalyticsFlowStep.FACE,
            PropertyKey.DURATION to duration
        )
    )

    object FaceVideoUploadStarted : AnalyticsEvent(
        Event.FACE_VIDEO_UPLOAD_STARTED,
        mapOf(
            PropertyKey.EVENT_TYPE to EventType.ACTION,
            PropertyKey.STEP to AnalyticsFlowStep.FACE
        )
    )

    class FaceVideoUploadCompleted(duration: Long) : AnalyticsEvent(
        Event.FACE_VIDEO_UPLOAD_COMPLETED,
        mapOf(
            PropertyKey.EVENT_TYPE to EventType.ACTION,
            PropertyKey.STEP to AnalyticsFlowStep.FACE,
            PropertyKey.DURATION to duration
        )
    )

    /**
     * A VIEW-type capture error carrying a WARNING UI alert; unlike the other events it has no
     * STEP property.
     */
    object FaceDetectionTimeout : AnalyticsEvent(
        Event.FACE_VIDEO_CAPTURE_ERROR,
        mapOf(
            PropertyKey.EVENT_TYPE to EventType.VIEW,
            PropertyKey.UI_ALERTS to UiAlerts(UiAlerts.UiAlertType.WARNING)
        )
    )
}
