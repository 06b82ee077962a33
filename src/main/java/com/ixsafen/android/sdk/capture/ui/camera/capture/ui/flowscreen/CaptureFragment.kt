package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.ui.camera.OverlayMetrics
import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.AutoCaptureMode
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.ui.widget.FlowProgressIndicatorView
import com.ixsafen.android.sdk.capture.utils.toGone
import com.ixsafen.android.sdk.capture.utils.toVisible

/**
 * Camera screen: the outline over the preview, the step's texts and the capture button. With
 * auto capture the button is the fallback, offered only after the capture delay; the overlay
 * hint appears after its own delay.
 */
internal class CaptureFragment : BaseCaptureFragment() {

    companion object {
        fun newInstance(stepTag: String, config: ScreenConfig.Capture) =
            CaptureFragment().apply {
                arguments = newBundle(stepTag, config)
            }
    }

    /**
     * Null until the flow sets it; clicks before then do nothing.
     */
    var captureActionListener: CaptureStepActionListener? = null

    /**
     * Told where the overlay put the capture area, so the camera can be fitted to it.
     */
    var overlayDrawnLayoutListener: OverlayView.Listener? = null

    private lateinit var screenConfig: ScreenConfig.Capture

    override val layoutId = R.layout.ixsafen_fragment_flow_capture

    override lateinit var overlayContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenConfig = getScreenConfig() as ScreenConfig.Capture
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        super.onCreateView(inflater, container, savedInstanceState)?.apply {
            overlayContainer = findViewById<FrameLayout>(R.id.frameOverlayContainer)!!
            attachOverlay(screenConfig)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A folded paper document shows its next page rather than its back, so it gets the detail
        // text as its title when the step has one.
        val folded = screenConfig.dataBundle.documentFormat == DocumentFormat.FOLDED
        // Folded with detailRes set shows the detail text. Folded without detailRes, or any other
        // format, shows titleRes.
        view.findViewById<TextView>(R.id.mainText)!!.setText(screenConfig.detailRes?.takeIf { folded } ?: screenConfig.titleRes)
        val secondaryText = view.findViewById<TextView>(R.id.secondaryText)!!
        // Without a subtitle the view is hidden rather than left empty.
        screenConfig.subTitleRes?.let { secondaryText.setText(it) } ?: secondaryText.toGone()

        showFlowProgress(view.findViewById<FlowProgressIndicatorView>(R.id.flowProgress)!!, screenConfig.progress)

        val captureButton = view.findViewById<Button>(R.id.primaryButton)!!
        captureButton.setText(screenConfig.primaryButtonTextRes)
        captureButton.setOnClickListener { captureActionListener?.onCaptureStepAction(stepTag) }
        // Manual shows the button at once. Edge detection hides it first.
        when (val mode = screenConfig.autoCaptureMode) {
            is AutoCaptureMode.Manual -> captureButton.toVisible()
            is AutoCaptureMode.CaptureOnEdgeDetected -> {
                captureButton.toGone()
                // The fallback appears mode.delayCapture ms later. For example, 5000 leaves 5 s
                // for auto capture.
                view.postDelayed({ captureButton.toVisible() }, mode.delayCapture)
            }
        }

        val hint = view.findViewById<TextView>(R.id.overlayHint)!!
        val hintRes = screenConfig.overlayHintDetailRes
        // Without a hint resource the hint view keeps its layout visibility.
        if (hintRes != null) {
            hint.setText(hintRes)
            view.postDelayed({ hint.toVisible() }, screenConfig.hintAppearDelayMillis)
        }
    }

    override fun onOverlayMetrics(overlayMetrics: OverlayMetrics) {
        // Fits the bottom container to the bottom edge of the capture area.
        setBottomContainerMargin(requireView().findViewById<View>(R.id.captureContainer)!!, overlayMetrics.visibleCaptureRect.bottom)
        // Passed on after the layout change so the flow can fit the camera to the capture area.
        overlayDrawnLayoutListener?.onOverlayMetrics(overlayMetrics)
    }
}
