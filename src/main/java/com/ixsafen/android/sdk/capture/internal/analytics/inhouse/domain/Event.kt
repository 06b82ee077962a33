/*
 * Each constant names one analytics event; AnalyticsEvent pairs it with properties, and
 * IxsafenAnalytics logs it by this name.
 */
package com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain

/**
 * Names of the analytics events the capture SDK reports.
 */
enum class Event {
    FLOW_STARTED,
    FLOW_COMPLETED,
    FLOW_EXITED,
    DOCUMENT_TYPE_SELECTION,
    FACE_INTRO,
    FACE_VIDEO_INTRO,
    /**
     * The video view model tracks this once the camera has started.
     */
    FACE_VIDEO_CAPTURE,
    FACE_VIDEO_CAPTURE_ERROR,
    FACE_SELFIE_CAPTURE,
    FACE_SELFIE_CONFIRMATION,
    FACE_VIDEO_CONFIRMATION,
    FACE_SELFIE_UPLOAD_STARTED,
    FACE_SELFIE_UPLOAD_COMPLETED,
    FACE_VIDEO_UPLOAD_STARTED,
    FACE_VIDEO_UPLOAD_COMPLETED
}
