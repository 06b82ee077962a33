package com.ixsafen.android.sdk.capture.ui

/**
 * What a capture screen points the camera at; it picks the overlay shape.
 */
enum class CaptureType {
    DOCUMENT,
    FACE,
    VIDEO
}
