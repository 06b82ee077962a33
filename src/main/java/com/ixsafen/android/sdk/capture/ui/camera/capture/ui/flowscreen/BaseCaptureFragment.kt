/*
 * Picks and inflates the camera overlay layout for a capture step, hosts it in the container the
 * subclass supplies, and gives subclasses helpers to place views around the capture area.
 * attachOverlay empties the container, chooses a layout from the capture type, document type,
 * format and country, passes this fragment to the overlay's setUp, and keeps the overlay so
 * onDestroyView can detach its listener. Subclasses must assign overlayContainer before calling
 * attachOverlay.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.FlowProgress
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.utils.changeLayoutParams
import com.ixsafen.android.sdk.capture.utils.CountryCode
import com.ixsafen.android.sdk.capture.ui.widget.FlowProgressIndicatorView
import com.ixsafen.android.sdk.capture.utils.dimen
import com.ixsafen.android.sdk.capture.utils.toGone
import com.ixsafen.android.sdk.capture.utils.toVisible
import kotlin.math.roundToInt

internal abstract class BaseCaptureFragment : FlowFragment(),
    OverlayView.Listener {

    /**
     * Parent the overlay is inflated into; attachOverlay removes all its children first, so
     * anything else placed here is lost on each call.
     */
    abstract val overlayContainer: ViewGroup

    /**
     * Null until attachOverlay runs; kept only so onDestroyView can clear the overlay's listener.
     */
    private var overlayView: OverlayView? = null

    override fun onDestroyView() {
        // Drops the overlay's reference back to this fragment before the view hierarchy is torn
        // down.
        overlayView?.setListener(null)
        super.onDestroyView()
    }

    @Suppress("ComplexCondition")
    private fun findOverlay(
        captureType: CaptureType,
        documentType: DocumentType?,
        documentFormat: DocumentFormat?,
        countryCode: CountryCode?
    ): Int {
        // Branch order matters: passports and visas win whatever their format; a folded licence
        // gets a special layout only for FR or DE, and a folded ID only for IT or ZA. Everything
        // else, including a null document type, falls to the generic document layout. Example: a
        // folded DRIVING_LICENCE from IT gets ixsafen_view_overlay_document.
        val isFoldedDrivingLicense = isFoldedDrivingLicense(documentFormat, documentType)
        val isFoldedId = isFoldedId(documentFormat, documentType)

        return when (captureType) {
            CaptureType.FACE -> R.layout.ixsafen_view_overlay_face
            CaptureType.VIDEO -> R.layout.ixsafen_view_overlay_video
            CaptureType.DOCUMENT -> when {
                documentType in listOf(DocumentType.PASSPORT, DocumentType.VISA) -> {
                    R.layout.ixsafen_view_overlay_passport
                }
                isFoldedDrivingLicense && CountryCode.FR == countryCode -> {
                    R.layout.ixsafen_view_overlay_french_dl
                }
                isFoldedDrivingLicense && CountryCode.DE == countryCode -> {
                    R.layout.ixsafen_view_overlay_german_dl
                }
                isFoldedId && CountryCode.IT == countryCode ||
                    isFoldedId && CountryCode.ZA == countryCode -> {
                    R.layout.ixsafen_view_overlay_italian_id
                }
                else -> R.layout.ixsafen_view_overlay_document
            }
        }
    }

    /**
     * Inflates with attachToRoot false so attachOverlay adds the view itself; the cast throws if
     * the chosen layout's root is not an OverlayView.
     */
    private fun inflateOverlayView(
        captureType: CaptureType,
        documentType: DocumentType?,
        documentFormat: DocumentFormat?,
        countryCode: CountryCode?
    ): OverlayView =
        findOverlay(captureType, documentType, documentFormat, countryCode).let { overlayLayout ->
            layoutInflater.inflate(overlayLayout, overlayContainer, false) as OverlayView
        }

    private fun isFoldedDrivingLicense(documentFormat: DocumentFormat?, documentType: DocumentType?): Boolean =
        DocumentFormat.FOLDED == documentFormat && DocumentType.DRIVING_LICENCE == documentType

    private fun isFoldedId(documentFormat: DocumentFormat?, documentType: DocumentType?): Boolean =
        DocumentFormat.FOLDED == documentFormat && DocumentType.NATIONAL_IDENTITY_CARD == documentType

    protected fun attachOverlay(config: ScreenConfig) {
        overlayContainer.removeAllViews()

        val captureType = config.dataBundle.captureType
        // The !! throws when the bundle has no document type, even for FACE or VIDEO, where
        // findOverlay ignores it.
        val documentType = config.dataBundle.documentType!!
        val inflatedView = inflateOverlayView(
            captureType,
            documentType,
            config.dataBundle.documentFormat,
            config.dataBundle.countryCode
        ).let {
            it.setUp(config.dataBundle.captureType, this)
            // The area outside the capture frame starts in the blur colour, set without animation
            // so it shows at once.
            it.setColorOutsideOverlay(ContextCompat.getColor(requireContext(), R.color.ixsafen_camera_blur), animated = false)
            it
        }
        overlayView = inflatedView
        overlayContainer.addView(overlayView)
    }

    protected fun setBottomContainerMargin(containerView: View, bottom: Float) {
        // bottom is the capture rect's bottom edge; the outer instruction margin is added and the
        // sum rounded. Example: bottom 812.4 plus margin 24 gives a bottom margin of 836.
        val bottomMarginDp =
            (bottom + dimen(requireContext(), R.dimen.ixsafen_capture_instructions_outer_margin)).roundToInt()
        containerView.changeLayoutParams { it.bottomMargin = bottomMarginDp }
    }

    protected fun ImageView.showOverlay(drawableResId: Int, rect: RectF) {
        // Sizes the image to the rect and uses the rect's left as both left and right margin, with
        // top from the rect; values are truncated. Example: rect left 40, top 100, right 320,
        // bottom 300 gives 280×200 with margins 40, 100, 40, 0.
        val layoutParams = RelativeLayout.LayoutParams(rect.width().toInt(), rect.height().toInt())
            .apply {
                val left = rect.left.toInt()
                setMargins(left, rect.top.toInt(), left, 0)
            }

        run {
            this.layoutParams = layoutParams
            setImageResource(drawableResId)
            toVisible()
        }
    }

    /**
     * Shows "part current of total" as bars, the parts up to the current one filled; without a
     * progress the bars are hidden.
     */
    protected fun showFlowProgress(progressView: FlowProgressIndicatorView, progress: FlowProgress?) {
        if (progress == null) {
            progressView.toGone()
            return
        }
        progressView.setColors(
            ContextCompat.getColor(requireContext(), R.color.ixsafen_progress_background),
            ContextCompat.getColor(requireContext(), R.color.ixsafen_progress_foreground)
        )
        // current is one-based but setProgress takes a zero-based index: part 2 of 3 passes 3 and
        // 1.
        progressView.setProgress(progress.total, progress.current - 1)
    }
}
