package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.LifecycleObserver
import com.ixsafen.android.sdk.capture.ui.camera.DocumentDetectionFrame
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.CaptureFlow
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.FlowFragment

/**
 * A capture flow: its steps in order, which one shows, and how it reacts to the camera. Each
 * step is shown through captureFlow with the camera set to what the step requires; the flow
 * ends through onFlowEndAction with a result code and intent.
 */
internal abstract class BaseFlow(
    protected val captureFlow: CaptureFlow,
    private val onFlowEndAction: (Int?, Intent?) -> Unit
) : LifecycleObserver {

    private var currentStepIndex = 0
    private var currentFragment: FlowFragment? = null

    /**
     * The step at the current index, taken from getFlowSteps when the index is set.
     */
    lateinit var currentFlowStep: FlowStep
        private set

    /**
     * The steps in the order they show. Called each time the index moves, so a step built later
     * sees the flow's state at that moment.
     */
    abstract fun getFlowSteps(): List<FlowStep>

    /**
     * Tags of the steps that going back stops at.
     */
    abstract fun getBackStopStepTags(): List<String>

    abstract fun getRequiredPermissions(): List<String>

    /**
     * Name of the file the next picture or video is written to, in the captured files folder.
     */
    abstract fun getCaptureFilename(): String

    abstract fun start()

    abstract fun onImageCaptured()

    abstract fun onVideoCaptured()

    /**
     * A frame of the camera preview, for flows that look for a document in it.
     */
    open fun processCameraFrame(frame: DocumentDetectionFrame) = Unit

    /**
     * Called once a step's screen is shown.
     */
    open fun onStepDisplay(flowStep: FlowStep) = Unit

    /**
     * The screen of the current step, or null before the first one shows.
     */
    fun getCurrentFlowStep(): FlowFragment? = currentFragment

    protected fun setCurrentStepIndex(index: Int) {
        currentStepIndex = index
        currentFlowStep = getFlowSteps()[index]
    }

    /**
     * Shows the step's screen after setting the camera to what it requires.
     */
    protected fun showStep(flowStep: FlowStep) {
        val fragment = getStepInstance(flowStep)
        currentFragment = fragment
        captureFlow.cameraRequirements = flowStep.cameraRequirements
        captureFlow.showFlowStep(flowStep, fragment)
        onStepDisplay(flowStep)
    }

    /**
     * Shows the step after the current one; past the last step nothing happens.
     */
    protected fun showNext() {
        if (currentStepIndex + 1 >= getFlowSteps().size) return
        setCurrentStepIndex(currentStepIndex + 1)
        showStep(currentFlowStep)
    }

    open fun showFirst() {
        setCurrentStepIndex(0)
        showStep(currentFlowStep)
    }

    /**
     * Goes back to the nearest earlier step whose tag is a back stop; with none, the flow ends
     * as cancelled.
     */
    open fun onBackPressed() {
        val backStops = getBackStopStepTags()
        val steps = getFlowSteps()
        val target = (currentStepIndex - 1 downTo 0).firstOrNull { steps[it].stepTag in backStops }
        if (target == null) {
            onFlowEndAction(Activity.RESULT_CANCELED, null)
            return
        }
        setCurrentStepIndex(target)
        showStep(currentFlowStep)
    }

    /**
     * Ends the flow as done, with its result in the intent.
     */
    protected fun completeFlow(intent: Intent) {
        onFlowEndAction(Activity.RESULT_OK, intent)
    }
}
