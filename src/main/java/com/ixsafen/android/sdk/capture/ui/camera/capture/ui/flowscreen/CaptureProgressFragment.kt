/*
 * Shows a timed progress screen over the camera overlay: a main text, a bar that fills over
 * timerMs, and an accessibility view laid over the capture rectangle. The config is read in
 * onCreate, the overlay attached in onCreateView, and the text and bar maximum set in
 * onViewCreated. When the overlay reports its metrics, the accessibility view and progress
 * container are placed around the capture rect. The timer starts on each resume and is disposed on
 * pause, so a resumed screen counts again from zero; the listener gets every tick and one end
 * call.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.ui.camera.OverlayMetrics
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.utils.setDefaultAccessibilityFocus
import com.ixsafen.android.sdk.capture.utils.rxDispose
import com.ixsafen.android.sdk.capture.utils.toVisible
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class CaptureProgressFragment : BaseCaptureFragment() {

    companion object {
        /**
         * startTimer reads the step id from these arguments under "KEY_FLOW_STEP_ID".
         */
        fun newInstance(stepTag: String, config: ScreenConfig.Progress) =
            CaptureProgressFragment().apply {
                arguments = newBundle(stepTag, config)
            }
    }

    private lateinit var screenConfig: ScreenConfig.Progress
    /**
     * Held weakly so this fragment does not keep the listener alive; cleared in onDestroy.
     */
    private var actionListener: WeakReference<ProgressStepActionListener>? = null
    private var timerDisposable: Disposable? = null

    override val layoutId = R.layout.ixsafen_fragment_flow_progress

    override lateinit var overlayContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ?: return only leaves onCreate early; screenConfig then stays unset, and later
        // lifecycle methods read it.
        screenConfig = getScreenConfig() as ScreenConfig.Progress? ?: return
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        super.onCreateView(inflater, container, savedInstanceState).apply {
            // Must be assigned before attachOverlay, which empties and fills overlayContainer.
            overlayContainer = this!!.findViewById<FrameLayout>(R.id.frameOverlayContainer)!!
            attachOverlay(screenConfig)
        }

    /**
     * The accessibility view is sized and moved to cover the capture rect exactly, and the
     * progress container is placed below the rect's bottom edge and shown only once metrics
     * arrive.
     */
    override fun onOverlayMetrics(overlayMetrics: OverlayMetrics) {
        val captureRect = overlayMetrics.visibleCaptureRect

        val accessibilityView = view!!.findViewById<View>(R.id.accessibilityView)!!
        accessibilityView.run {
            updateLayoutParams<ViewGroup.LayoutParams> {
                height = captureRect.height().toInt()
                width = captureRect.width().toInt()
            }
            x = captureRect.left
            y = captureRect.top
        }

        val containerView = view!!.findViewById<View>(R.id.progressContainer)!!
        setBottomContainerMargin(containerView, bottom = captureRect.bottom)
        containerView.toVisible()
    }

    override fun onDestroy() {
        actionListener?.clear()
        super.onDestroy()
    }

    override fun onPause() {
        // Stops the ticks while paused; onResume starts a fresh timer from zero.
        timerDisposable.rxDispose()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        startTimer(screenConfig.timerMs)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<TextView>(R.id.mainText)!!.apply {
            setText(screenConfig.mainStringResId)
        }

        this.view!!.findViewById<ProgressBar>(R.id.timerProgress)!!.apply {
            // The bar's max equals timerMs, but the last tick is timerMs - 1: with 3000 ms the bar
            // stops at 2999.
            max = screenConfig.timerMs
        }

        this.view!!.findViewById<View>(R.id.accessibilityView)!!.setDefaultAccessibilityFocus()
    }

    fun setProgressStepActionListener(listener: ProgressStepActionListener) {
        this.actionListener = WeakReference(listener)
    }

    private fun startTimer(delayMs: Int) {
        timerDisposable.rxDispose()
        // The !! throws if the arguments lack the step id.
        val screenTag = arguments?.getString("KEY_FLOW_STEP_ID")!!
        // Ticks once per millisecond; the last tick signals the end of the step
        timerDisposable = Observable.intervalRange(0, delayMs.toLong(), 0, 1, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { ms: Long ->
                view!!.findViewById<ProgressBar>(R.id.timerProgress)!!.progress = ms.toInt()

                // Skipped when the listener is unset or has been garbage-collected.
                actionListener?.get()?.apply {
                    onProgressUpdate(ms.toInt(), screenTag)
                }
                // intervalRange(0, delayMs, ...) emits 0 through delayMs - 1, so the end is that
                // last value. Example: delayMs 2000 emits 0..1999, ending about 1999 ms after
                // start. With delayMs 0 nothing is emitted and the end is never reported.
                if (ms == delayMs - 1L) {
                    actionListener?.get()?.apply {
                        onProgressStepTimerEnd(screenTag)
                    }
                }
            }
    }
}
