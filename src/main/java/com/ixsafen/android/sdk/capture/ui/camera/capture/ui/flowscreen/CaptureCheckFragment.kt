/*
 * Shows a tick centred in the overlay's capture area over the camera preview, along with the
 * flow's progress. The screen config is read from the arguments in onCreate, before onCreateView
 * attaches the overlay for it. The tick is placed and made visible only once the overlay reports
 * its metrics. vibrate is public so the flow can call it. It uses the one-shot effect API from
 * Android O and the older duration call below it.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.ui.camera.OverlayMetrics
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.ui.widget.FlowProgressIndicatorView
import com.ixsafen.android.sdk.capture.utils.toVisible

/**
 * Camera screen that confirms a step with a tick inside the capture area while the flow goes on
 * by itself; vibrate tells the member without looking.
 */
internal class CaptureCheckFragment : BaseCaptureFragment() {

    companion object {
        private const val VIBRATION_MILLIS = 150L

        /**
         * Built through newInstance so the tag and config travel in the arguments, which Android
         * restores when the fragment is recreated.
         */
        fun newInstance(stepTag: String, config: ScreenConfig.Check) =
            CaptureCheckFragment().apply {
                arguments = newBundle(stepTag, config)
            }
    }

    private lateinit var screenConfig: ScreenConfig.Check

    override val layoutId = R.layout.ixsafen_fragment_flow_check

    override lateinit var overlayContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onCreateView, which attaches the overlay for this config; the cast
        // throws if the arguments hold another config type.
        screenConfig = getScreenConfig() as ScreenConfig.Check
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        super.onCreateView(inflater, container, savedInstanceState)?.apply {
            overlayContainer = findViewById<FrameLayout>(R.id.frameOverlayContainer)!!
            attachOverlay(screenConfig)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showFlowProgress(view.findViewById<FlowProgressIndicatorView>(R.id.flowProgress)!!, screenConfig.progress)
    }

    override fun onOverlayMetrics(overlayMetrics: OverlayMetrics) {
        // Centres the icon on the capture rect: with the rect's centre at x 540 and an icon 96 px
        // wide, x becomes 540 - 48 = 492.
        val rect = overlayMetrics.visibleCaptureRect
        requireView().findViewById<View>(R.id.checkIcon)!!.apply {
            x = rect.centerX() - width / 2f
            y = rect.centerY() - height / 2f
            toVisible()
        }
    }

    /**
     * One short vibration; devices without a vibrator stay silent.
     */
    fun vibrate() {
        // A missing context or vibrator service ends the call here without vibrating.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        if (!vibrator.hasVibrator()) return
        // VibrationEffect exists only from API 26, so older devices use the deprecated duration
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(VIBRATION_MILLIS)
        }
    }
}
