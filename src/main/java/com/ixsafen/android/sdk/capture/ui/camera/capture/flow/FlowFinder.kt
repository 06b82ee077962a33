/*
 * Turns the intent that opens the capture screen into the flow that will drive it. findFlow reads
 * the step name, turns it back into its enum constant with valueOf, and builds a new flow on each
 * call. Every flow it builds shares the same captureFlow host and onFlowEndAction callback, so
 * each one reports its end in the same way.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import android.content.Intent
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.common.SdkController
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.network.IxsafenApiService
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessService_Factory
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.CaptureFlow
import com.ixsafen.android.sdk.capture.ui.options.FlowStep as ConfigStep

/**
 * Finds the flow that runs the config step an intent names (EXTRA_FLOW_STEP): the welcome and
 * final screens, and the document liveness flow of the document type under EXTRA_DOCUMENT_TYPE.
 * A step with no flow here throws IllegalStateException.
 */
internal class FlowFinder(
    private val captureFlow: CaptureFlow,
    private val apiService: IxsafenApiService,
    private val onFlowEndAction: (Int?, Intent?) -> Unit
) {

    /**
     * The step extra holds the name of an enum constant. valueOf throws IllegalArgumentException
     * for a name that matches no constant, while a missing extra gives null, which falls to the
     * else branch.
     */
    fun findFlow(intent: Intent): BaseFlow =
        when (val step = intent.getStringExtra(EXTRA_FLOW_STEP)?.let { ConfigStep.valueOf(it) }) {
            // The welcome and final screens differ only in tag and resources; both are one-step
            // InfoFlows that end when their button is pressed.
            ConfigStep.WELCOME -> InfoFlow(
                captureFlow, "WELCOME_TAG", R.string.ixsafen_welcome_title, R.string.ixsafen_welcome_body,
                R.drawable.ixsafen_overlay_document_generic, R.string.ixsafen_welcome_button_primary, onFlowEndAction
            )
            ConfigStep.FINAL -> InfoFlow(
                captureFlow, "FINAL_TAG", R.string.ixsafen_final_title, R.string.ixsafen_final_body,
                R.drawable.ixsafen_ic_check, R.string.ixsafen_final_button_primary, onFlowEndAction
            )
            // The document type is read as a Serializable and cast to a nullable type, so a
            // missing extra passes through as null. The liveness service is built here with the
            // schedulers from the SDK component.
            ConfigStep.CAPTURE_DOCUMENT -> DocumentLivenessFlow(
                captureFlow,
                CaptureStepDataBundle(
                    CaptureType.DOCUMENT,
                    documentType = intent.getSerializableExtra(EXTRA_DOCUMENT_TYPE) as DocumentType?
                ),
                DocumentLivenessService_Factory.newInstance(apiService, SdkController.getInstance().getSdkComponent().schedulersProvider),
                onFlowEndAction
            )
            else -> throw IllegalStateException("No capture flow for step $step")
        }

    /**
     * Keys the caller puts into the intent; they must match what findFlow reads.
     */
    companion object {
        const val EXTRA_FLOW_STEP = "ixsafen_flow_step"
        const val EXTRA_DOCUMENT_TYPE = "ixsafen_document_type"
    }
}
