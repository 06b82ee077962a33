/*
 * Shows CaptureFragment in a fresh FragmentActivity under Robolectric and reads its views back.
 * Its ScreenConfig.Capture has a title, a detail text, a primary button and edge-detected
 * auto-capture with a delay of 3000. One test runs the main looper forward to see when the primary
 * button appears and what a tap reports. The other compares the main text shown for card and
 * folded documents.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.AutoCaptureMode
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.FlowProgress
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureFragmentTest {

    /**
     * Every call builds its own activity and commits the fragment with commitNow, so requireView
     * works as soon as this returns. The tag "BACK" given to newInstance is what the listener
     * receives on a tap.
     */
    private fun show(format: DocumentFormat?, tapped: MutableList<String>): CaptureFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val config = ScreenConfig.Capture(
            titleRes = R.string.ixsafen_doc_video_capture_header_step2,
            detailRes = R.string.ixsafen_doc_video_capture_header_paper_doc_step2,
            primaryButtonTextRes = R.string.ixsafen_doc_video_capture_button_primary_fallback,
            autoCaptureMode = AutoCaptureMode.CaptureOnEdgeDetected(delayCapture = 3000),
            dataBundle = CaptureStepDataBundle(CaptureType.DOCUMENT, DocumentType.DRIVING_LICENCE, format),
            progress = FlowProgress(2, 2)
        )
        val fragment = CaptureFragment.newInstance("BACK", config).apply {
            captureActionListener = object : CaptureStepActionListener {
                override fun onCaptureStepAction(screenTag: String) {
                    tapped += screenTag
                }
            }
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    @Test
    fun autoCaptureOffersTheButtonOnlyAfterItsDelay() {
        val tapped = mutableListOf<String>()
        val view = show(DocumentFormat.CARD, tapped).requireView()
        val button = view.findViewById<Button>(R.id.primaryButton)!!

        // While the auto-capture delay runs, the button is GONE. Idling the main looper for 3000
        // ms, the configured delayCapture, makes it VISIBLE, and a tap then reports the tag once.
        assertEquals(View.GONE, button.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(listOf("BACK"), tapped)
        // The frame overlay container holds an OverlayView as its first child.
        assertTrue(view.findViewById<View>(R.id.frameOverlayContainer)!!.let { (it as android.view.ViewGroup).getChildAt(0) } is OverlayView)
    }

    @Test
    fun foldedDocumentsTakeTheDetailTextAsTitle() {
        // Both fragments come from the same config and differ only in DocumentFormat.
        val card = show(DocumentFormat.CARD, mutableListOf()).requireView().findViewById<TextView>(R.id.mainText)!!
        val folded = show(DocumentFormat.FOLDED, mutableListOf()).requireView().findViewById<TextView>(R.id.mainText)!!

        // A card shows the title resource as its main text, while a folded document shows the
        // detail resource there instead.
        assertEquals(card.context.getString(R.string.ixsafen_doc_video_capture_header_step2), card.text.toString())
        assertEquals(folded.context.getString(R.string.ixsafen_doc_video_capture_header_paper_doc_step2), folded.text.toString())
    }
}
