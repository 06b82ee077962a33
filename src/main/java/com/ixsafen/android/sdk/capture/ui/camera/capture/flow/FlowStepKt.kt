/*
 * Turns a FlowStep description into the fragment that shows it. Each helper creates its fragment
 * from the step tag and screen config via newInstance, then attaches the step's listeners to the
 * new instance inside apply. The check screen is the only one created without a listener.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureCheckFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureInfoFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureInfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureProgressFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureResultFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.FlowFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.InfoFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.InfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ProgressStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ResultStepActionListener

// Placeholder for a resource id that is not set
internal const val RES_NA = -1

/**
 * Returns the screen fragment for the given flow step, wired to the step's config and listeners.
 */
@Suppress("LongMethod")
internal fun getStepInstance(flowStep: FlowStep): FlowFragment = when (flowStep) {
    is FlowStep.Info -> {
        // The when has no else branch, so FlowStep must be sealed, and any new subtype fails to
        // compile until it gets a branch here.
        newInfoScreen(
            stepTag = flowStep.stepTag,
            config = flowStep.config,
            infoActionListener = flowStep.actionListener
        )
    }
    is FlowStep.CaptureInfo -> newCaptureInfoScreen(
        stepTag = flowStep.stepTag,
        config = flowStep.config,
        infoActionListener = flowStep.actionListener
    )
    is FlowStep.Capture -> newCaptureScreen(
        stepTag = flowStep.stepTag,
        config = flowStep.config,
        actionListener = flowStep.actionListener,
        overlayDrawnListener = flowStep.overlayDrawnListener
    )
    is FlowStep.Result -> newResultScreen(
        stepTag = flowStep.stepTag,
        config = flowStep.config,
        actionListener = flowStep.actionListener,
    )
    is FlowStep.Check -> newCheckScreen(
        stepTag = flowStep.stepTag,
        config = flowStep.config
    )
    is FlowStep.Progress -> newProgressScreen(
        config = flowStep.config,
        actionListener = flowStep.actionListener,
        stepTag = flowStep.stepTag
    )
}

/**
 * The parameter order differs from the other helpers, but the call site uses named arguments, so
 * reordering parameters here cannot swap the values passed in.
 */
private fun newProgressScreen(
    config: ScreenConfig.Progress,
    actionListener: ProgressStepActionListener,
    stepTag: String
) =
    CaptureProgressFragment.newInstance(stepTag, config).apply {
        // Progress events from this screen reach the listener only after this setter runs on the
        // new instance.
        setProgressStepActionListener(actionListener)
    }

private fun newCaptureInfoScreen(
    stepTag: String,
    config: ScreenConfig.CaptureInfo,
    infoActionListener: CaptureInfoStepActionListener
): CaptureInfoFragment =
    CaptureInfoFragment.newInstance(
        stepTag,
        config,
    ).apply {
        // Attached after creation, so this listener is not part of what newInstance receives.
        this.infoActionListener = infoActionListener
    }

private fun newResultScreen(
    stepTag: String,
    config: ScreenConfig.Result,
    actionListener: ResultStepActionListener
) = CaptureResultFragment.newInstance(
    stepTag,
    config
).apply {
    // Receives the preview screen's button actions, including the screen showing the recorded
    // video URI.
    resultActionListener = actionListener
}

/**
 * Check steps carry no action listener, so this fragment gets only its tag and config.
 */
private fun newCheckScreen(
    stepTag: String,
    config: ScreenConfig.Check
) = CaptureCheckFragment.newInstance(
    stepTag,
    config
)

private fun newInfoScreen(
    stepTag: String,
    config: ScreenConfig.Info,
    infoActionListener: InfoStepActionListener
): InfoFragment {
    // The block body with return behaves the same as the expression-bodied helpers: apply returns
    // the fragment with its listener set.
    return InfoFragment.newInstance(
        stepTag,
        config,
    ).apply {
        this.infoActionListener = infoActionListener
    }
}

/**
 * Capture is the only step type given two listeners, one for capture actions and one for overlay
 * drawing events.
 */
private fun newCaptureScreen(
    stepTag: String,
    config: ScreenConfig.Capture,
    actionListener: CaptureStepActionListener,
    overlayDrawnListener: OverlayView.Listener
) = CaptureFragment.newInstance(
    stepTag,
    config
).apply {
    captureActionListener = actionListener
    // The same OverlayView.Listener instance is passed to every capture step built by the flow
    // factory.
    this.overlayDrawnLayoutListener = overlayDrawnListener
}
