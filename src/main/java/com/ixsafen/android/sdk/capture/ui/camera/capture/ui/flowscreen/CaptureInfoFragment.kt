/*
 * Shows the screen before a capture and lets the member correct the document format. The presenter
 * is set up in onCreate with this fragment as its view. It picks the texts, the toolbar title and
 * the outline drawable from the config and the current bundle, and it can ask for the format
 * dialog. The outline needs both the overlay's capture rect and the view. It is drawn when the
 * metrics arrive and again after a format is chosen. The bundle kept here, not the one in the
 * config, decides which outline shows. Button presses and the chosen bundle go to
 * infoActionListener.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.ui.camera.OverlayMetrics
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.utils.toGone

/**
 * Screen before a capture: the outline of the document over the preview, what to do, and a
 * start button. A document that has a folded form first asks which format the member holds.
 */
internal class CaptureInfoFragment : BaseCaptureFragment(), CaptureInfoPresenter.View {

    companion object {
        fun newInstance(stepTag: String, config: ScreenConfig.CaptureInfo) =
            CaptureInfoFragment().apply {
                arguments = newBundle(stepTag, config)
            }
    }

    var infoActionListener: CaptureInfoStepActionListener? = null

    /**
     * Created along with the fragment, so it exists before setup is called in onCreate.
     */
    private val presenter = CaptureInfoPresenter_Factory.newInstance()
    private lateinit var screenConfig: ScreenConfig.CaptureInfo

    /**
     * The bundle this screen shows, replaced when the member picks a format.
     */
    private lateinit var dataBundle: CaptureStepDataBundle
    private var overlayMetrics: OverlayMetrics? = null

    override val layoutId = R.layout.ixsafen_fragment_flow_capture_info

    override lateinit var overlayContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenConfig = getScreenConfig() as ScreenConfig.CaptureInfo
        // Starts as the config's bundle; only the format dialog replaces it.
        dataBundle = screenConfig.dataBundle
        // Set up after screenConfig and dataBundle are assigned, so a format dialog the presenter
        // asks for can already copy dataBundle.
        presenter.setup(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        super.onCreateView(inflater, container, savedInstanceState)?.apply {
            overlayContainer = findViewById<FrameLayout>(R.id.frameOverlayContainer)!!
            attachOverlay(screenConfig)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Texts come from the presenter, which can swap in the folded-document alternatives; a
        // null secondary text hides that view.
        view.findViewById<TextView>(R.id.mainText)!!.setText(presenter.getMainTextResId(screenConfig))
        val secondaryText = view.findViewById<TextView>(R.id.secondaryText)!!
        val secondaryRes = presenter.getSecondaryTextResId(screenConfig)
        if (secondaryRes == null) secondaryText.toGone() else secondaryText.setText(secondaryRes)
        view.findViewById<Button>(R.id.primaryButton)!!.apply {
            setText(screenConfig.primaryButtonTextRes)
            // Pressing start reports only the step tag; a format, if one was picked, was already
            // reported through onMetaDataEnriched.
            setOnClickListener { infoActionListener?.onInfoStepAction(stepTag) }
        }
        // A null title from the presenter leaves the toolbar as it is.
        presenter.getToolbarTitle(screenConfig)?.let { infoActionListener?.onInfoStepToolbarTitle(it) }
    }

    override fun onOverlayMetrics(overlayMetrics: OverlayMetrics) {
        // Kept so showDocumentOverlay can redraw the outline after a format is picked.
        this.overlayMetrics = overlayMetrics
        showDocumentOverlay()
        setBottomContainerMargin(requireView().findViewById<View>(R.id.infoContainer)!!, overlayMetrics.visibleCaptureRect.bottom)
    }

    /**
     * Offers the formats; the chosen one goes into a new bundle that the flow is told about, and
     * the outline is drawn again for it.
     */
    override fun showDocumentFormatDialog(documentType: DocumentType) {
        // The item index maps straight to an enum position: item 0 (card) takes values()[0] and
        // item 1 (folded) takes values()[1]. The two item strings must stay in the same order as
        // the enum constants.
        val formats = DocumentFormat.values()
        // Not cancellable, so back or an outside tap cannot dismiss it; the member has to pick a
        // format.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.ixsafen_doc_format_dialog_title)
            .setItems(arrayOf(getString(R.string.ixsafen_doc_format_card), getString(R.string.ixsafen_doc_format_folded))) { _, which ->
                dataBundle = dataBundle.copy(documentFormat = formats[which])
                // The flow hears of the new bundle before the outline is redrawn for it.
                infoActionListener?.onMetaDataEnriched(dataBundle)
                showDocumentOverlay()
            }
            .setCancelable(false)
            .show()
    }

    private fun showDocumentOverlay() {
        // Returns early until the overlay has reported its rect, or while the view is gone;
        // onOverlayMetrics calls this again once metrics arrive.
        val rect = overlayMetrics?.visibleCaptureRect ?: return
        val overlayImage = view?.findViewById<ImageView>(R.id.documentOverlay) ?: return
        val drawableRes = presenter.getDocumentOverlay(screenConfig.overlay, dataBundle)
        // A null drawable from the presenter hides the outline image.
        if (drawableRes == null) overlayImage.toGone() else overlayImage.showOverlay(drawableRes, rect)
    }
}
