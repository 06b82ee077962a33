package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import java.io.Serializable

/**
 * How a capture screen takes its picture: only by the member's tap, or by itself once the
 * document's edges are found, with the manual button offered after delayCapture milliseconds.
 */
internal sealed class AutoCaptureMode : Serializable {
    object Manual : AutoCaptureMode()

    data class CaptureOnEdgeDetected(val delayCapture: Long) : AutoCaptureMode()
}
