package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.view

import android.graphics.RectF

/**
 * The oval that the member's face has to fill, in the preview's pixels; empty until the overlay
 * is laid out.
 */
internal class OvalRect {
    /**
     * The view model replaces this rect in start. Until then it is empty, and the mapper reports
     * NO_FACE for every face.
     */
    var rect: RectF = RectF()
}
