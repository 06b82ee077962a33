package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import java.io.Serializable

/**
 * What one flow screen shows, handed to its fragment through the arguments (hence
 * Serializable). Every screen carries the data bundle of the document being captured.
 */
internal sealed class ScreenConfig : Serializable {
    /**
     * Every subclass overrides this as a constructor property, so it is serialized with the
     * config. CaptureStepDataBundle must therefore be Serializable too.
     */
    abstract val dataBundle: CaptureStepDataBundle

    /**
     * Screen before a capture: a title, the outline of the document and a start button. The
     * subtitle and detail texts are the ones for folded documents, shown when the document has a
     * folded form (mainAlternativeStringResId and secondaryAlternativeStringResId).
     */
    class CaptureInfo(
        @StringRes titleRes: Int,
        @StringRes subTitleRes: Int? = null,
        @StringRes detailRes: Int? = null,
        @StringRes val secondaryStringResId: Int? = null,
        @StringRes val primaryButtonTextRes: Int,
        val overlay: DocumentOverlay,
        override val dataBundle: CaptureStepDataBundle
    ) : ScreenConfig() {
        /**
         * The constructor names map as follows: titleRes becomes mainStringResId, subTitleRes
         * becomes mainAlternativeStringResId, and detailRes becomes
         * secondaryAlternativeStringResId. secondaryStringResId is kept as given.
         */
        @StringRes
        val mainStringResId: Int = titleRes
        @StringRes
        val mainAlternativeStringResId: Int? = subTitleRes
        @StringRes
        val secondaryAlternativeStringResId: Int? = detailRes
    }

    /**
     * Camera screen. The primary button is the manual fallback of autoCaptureMode; the overlay
     * hint appears hintAppearDelayMillis after the screen shows.
     */
    class Capture(
        @StringRes val titleRes: Int,
        @StringRes val subTitleRes: Int? = null,
        @StringRes val detailRes: Int? = null,
        @StringRes val overlayHintDetailRes: Int? = null,
        @StringRes val primaryButtonTextRes: Int,
        val autoCaptureMode: AutoCaptureMode = AutoCaptureMode.Manual,
        override val dataBundle: CaptureStepDataBundle,
        val progress: FlowProgress? = null,
        val isVideoStartScreen: Boolean = false,
        val hintAppearDelayMillis: Long = 0L
    ) : ScreenConfig()

    /**
     * Camera screen that only confirms a step (a tick over the preview) while the flow goes on.
     */
    class Check(
        override val dataBundle: CaptureStepDataBundle,
        val progress: FlowProgress? = null
    ) : ScreenConfig()

    /**
     * Camera screen with a progress bar that runs for timerMs milliseconds.
     */
    class Progress(
        @StringRes progressStepLabelRes: Int,
        progressForStepDone: Int,
        override val dataBundle: CaptureStepDataBundle
    ) : ScreenConfig() {
        @StringRes
        val mainStringResId: Int = progressStepLabelRes
        /**
         * This is progressForStepDone unchanged. For example, 3000 runs the bar for 3 s.
         */
        val timerMs: Int = progressForStepDone
    }

    /**
     * Plain screen with an image, a text and one or two buttons.
     */
    class Info(
        @StringRes val textRes: Int,
        @DrawableRes val imageRes: Int,
        @StringRes val primaryButtonText: Int,
        @StringRes val secondaryButtonText: Int? = null,
        override val dataBundle: CaptureStepDataBundle
    ) : ScreenConfig()

    /**
     * Shows the captured media at uri with confirm (primary) and discard (secondary) buttons.
     */
    class Result(
        @StringRes val primaryButtonText: Int,
        @StringRes val secondaryButtonText: Int,
        val uri: String,
        val mediaType: MediaType,
        override val dataBundle: CaptureStepDataBundle
    ) : ScreenConfig()
}
