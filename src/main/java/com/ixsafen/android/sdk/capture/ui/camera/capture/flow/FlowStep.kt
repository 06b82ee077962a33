/*
 * Describes each kind of screen a flow can show as a subclass of one sealed type, so a when over
 * steps can cover every case. Every step carries a tag, which back navigation matches against the
 * flow's back stops, a theme, and the camera requirement applied when it shows. It also carries a
 * config of the matching ScreenConfig subtype. All steps but Check also carry the listener that
 * receives the screen's actions.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import androidx.annotation.AnimRes
import androidx.annotation.StringRes
import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.ThemeStyle
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureInfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.InfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ProgressStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ResultStepActionListener

/**
 * One screen of a flow: its tag, its look, what it needs from the camera and its config.
 * getStepInstance turns a step into its fragment.
 */
internal sealed class FlowStep(
    val stepTag: String,
    val themeStyle: ThemeStyle,
    requirements: CameraRequirements
) {
    /**
     * Read by the flow when the step shows, and changed in place when the torch is switched.
     */
    val cameraRequirements: CameraRequirements = requirements

    /**
     * Each subclass narrows this to its own ScreenConfig subtype, so a Check step can only carry a
     * ScreenConfig.Check.
     */
    abstract val config: ScreenConfig

    /**
     * Info and Result alone carry a title and enter and exit animation resources.
     */
    class Info(
        themeStyle: ThemeStyle,
        stepTag: String,
        @StringRes val titleRes: Int,
        @AnimRes val enterAnimation: Int,
        @AnimRes val exitAnimation: Int,
        requirements: CameraRequirements,
        override val config: ScreenConfig.Info,
        val actionListener: InfoStepActionListener
    ) : FlowStep(stepTag, themeStyle, requirements)

    class CaptureInfo(
        themeStyle: ThemeStyle,
        stepTag: String,
        requirements: CameraRequirements,
        override val config: ScreenConfig.CaptureInfo,
        val actionListener: CaptureInfoStepActionListener
    ) : FlowStep(stepTag, themeStyle, requirements)

    /**
     * Capture takes a second listener of the kind CaptureFragment forwards overlay metrics to, so
     * the camera can be fitted to the drawn capture area.
     */
    class Capture(
        themeStyle: ThemeStyle,
        stepTag: String,
        requirements: CameraRequirements,
        override val config: ScreenConfig.Capture,
        val actionListener: CaptureStepActionListener,
        val overlayDrawnListener: OverlayView.Listener
    ) : FlowStep(stepTag, themeStyle, requirements)

    /**
     * Check has no action listener: its screen only confirms, and the flow moves on by itself.
     */
    class Check(
        themeStyle: ThemeStyle,
        stepTag: String,
        requirements: CameraRequirements,
        override val config: ScreenConfig.Check
    ) : FlowStep(stepTag, themeStyle, requirements)

    /**
     * The config carries the label and the time in milliseconds the progress bar runs for.
     */
    class Progress(
        themeStyle: ThemeStyle,
        stepTag: String,
        requirements: CameraRequirements,
        override val config: ScreenConfig.Progress,
        val actionListener: ProgressStepActionListener
    ) : FlowStep(stepTag, themeStyle, requirements)

    class Result(
        themeStyle: ThemeStyle,
        stepTag: String,
        @StringRes val titleRes: Int,
        @AnimRes val enterAnimation: Int,
        @AnimRes val exitAnimation: Int,
        requirements: CameraRequirements,
        override val config: ScreenConfig.Result,
        val actionListener: ResultStepActionListener
    ) : FlowStep(stepTag, themeStyle, requirements)
}
