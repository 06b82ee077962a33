/*
 * Runs a single plain screen with no camera, no permissions and no back stops. start shows the one
 * step built at construction. The flow is that step's own listener, so its primary and confirm
 * actions end the flow with RESULT_OK and an empty intent, while discard does nothing. With the
 * index at 0 and no back stops, pressing back finds no target and ends the flow as cancelled.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.CaptureFlow
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.ThemeStyle
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.InfoStepActionListener

/**
 * A flow of one plain screen (the welcome and the final screen of a custom flow): its button
 * completes the flow. It needs no camera.
 */
internal class InfoFlow(
    captureFlow: CaptureFlow,
    private val stepTag: String,
    @StringRes private val titleRes: Int,
    @StringRes private val textRes: Int,
    @DrawableRes private val imageRes: Int,
    @StringRes private val buttonRes: Int,
    onFlowEndAction: (Int?, Intent?) -> Unit
) : BaseFlow(captureFlow, onFlowEndAction), InfoStepActionListener {

    /**
     * Built once at construction, so each getFlowSteps call returns the same step object.
     */
    private val steps: List<FlowStep> = listOf(
        FlowStep.Info(
            themeStyle = ThemeStyle.LIGHT,
            stepTag = stepTag,
            titleRes = titleRes,
            enterAnimation = R.anim.ixsafen_slide_in_right,
            exitAnimation = R.anim.ixsafen_slide_out_left,
            requirements = CameraRequirements.None(),
            config = ScreenConfig.Info(
                textRes = textRes,
                imageRes = imageRes,
                primaryButtonText = buttonRes,
                dataBundle = CaptureStepDataBundle(CaptureType.DOCUMENT)
            ),
            actionListener = this
        )
    )

    override fun getFlowSteps(): List<FlowStep> = steps

    override fun getBackStopStepTags(): List<String> = emptyList()

    override fun getRequiredPermissions(): List<String> = emptyList()

    /**
     * This flow has no capture step, so it offers no file name.
     */
    override fun getCaptureFilename(): String = ""

    override fun start() = showFirst()

    override fun onImageCaptured() = Unit

    override fun onVideoCaptured() = Unit

    /**
     * The primary and confirm actions both complete with a new, empty intent, so the caller gets
     * RESULT_OK and no extras.
     */
    override fun onInfoStepAction(screenTag: String) = completeFlow(Intent())

    override fun onInfoStepDiscardAction(screenTag: String) = Unit

    override fun onInfoStepConfirmAction(screenTag: String) = completeFlow(Intent())

    /**
     * The title is passed on to the host's toolbar unchanged.
     */
    override fun onInfoStepToolbarTitle(@StringRes toolbarTitleRes: Int) {
        captureFlow.setToolbarConfig(ToolbarConfig(toolbarTitleRes))
    }
}
