package com.ixsafen.android.sdk.capture.ui.camera

import android.graphics.RectF

/**
 * Where an overlay put its capture area, in the overlay's own pixels. visibleCaptureRect is the
 * outline the member sees; realCaptureRect is that outline grown by the capture margin, the part
 * of the frame that is kept. The weights are the share of the overlay's width and height that
 * realCaptureRect takes, from 0 to 1.
 */
internal data class OverlayMetrics(
    val visibleCaptureRect: RectF,
    val realCaptureRect: RectF,
    val bigHorizontalWeight: Float,
    val verticalWeight: Float
)
