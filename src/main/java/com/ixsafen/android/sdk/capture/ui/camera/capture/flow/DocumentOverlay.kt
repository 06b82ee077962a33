package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import androidx.annotation.DrawableRes
import java.io.Serializable

/**
 * Which outline an info screen draws: none, a fixed drawable, or one picked from the document
 * type, format and country (Auto).
 */
internal sealed class DocumentOverlay : Serializable {
    /**
     * These pass through fragment arguments, and a deserialized object is a new instance, so match
     * them with is.
     */
    object None : DocumentOverlay()

    object Auto : DocumentOverlay()

    data class Hardcoded(@DrawableRes val drawableResId: Int) : DocumentOverlay()
}
