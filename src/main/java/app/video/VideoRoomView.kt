/*
 * Builds the video room's screen as one root layer inside the container, and the presenter drives
 * it through the VideoRoomUi calls. The root starts transparent; showAll and hideAll fade it in
 * and out, and hideContainer detaches it and hides the container. Thumbnail taps, control actions
 * and rotations leave through the three callbacks given at construction, while the set methods
 * only update the child views.
 */
package app.video

import android.app.AlertDialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import app.display.DensityUtils
import com.gardafen.videocallui.internal.BandwidthWarningLabel
import com.gardafen.videocallui.internal.ControlButtons
import com.gardafen.videocallui.internal.MainPreviewContainer
import com.gardafen.videocallui.internal.ThumbnailsListView
import format.StringFormatter
import roommodel.ComplexId
import roommodel.SubscriberState

/**
 * The video room's screen inside [container]: the main preview, a strip of thumbnails along the
 * top, the user's own preview in a corner, a low bandwidth warning and the control buttons.
 * Tapping a thumbnail selects it, a control button reports its action, and a change of
 * orientation is reported once the screen has been laid out again.
 */
class VideoRoomView(
    private val context: Context,
    private val container: FrameLayout,
    typeface: Typeface?,
    private val rendererFactory: StringFormatter,
    private val selectionListener: (ComplexId) -> Unit,
    private val controlListener: (ControlAction) -> Unit,
    private val rotationCallback: () -> Unit,
    audioEnabled: Boolean,
    videoEnabled: Boolean
) : VideoRoomUi {

    /**
     * Added to the container only in init; hideContainer is the only call that removes it.
     */
    private val root = FrameLayout(context)
    private val mainPreview = MainPreviewContainer(context, null)
    private val thumbnails = ThumbnailsListView(context, null)
    private val selfPreview = FrameLayout(context)
    private val bandwidthWarning = BandwidthWarningLabel(context, null)
    private val controls = ControlButtons(context, null)
    private var orientation = context.resources.configuration.orientation

    init {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val wrap = ViewGroup.LayoutParams.WRAP_CONTENT
        // Later children draw over earlier ones, so the main preview stays at the back and the
        // bandwidth warning, which shares the top edge with the thumbnail strip, covers it.
        root.addView(mainPreview, FrameLayout.LayoutParams(match, match))
        root.addView(thumbnails, FrameLayout.LayoutParams(match, DensityUtils.intDpToPx(THUMBNAIL_HEIGHT_DP), Gravity.TOP))
        root.addView(
            selfPreview,
            FrameLayout.LayoutParams(
                DensityUtils.intDpToPx(SELF_WIDTH_DP),
                DensityUtils.intDpToPx(SELF_HEIGHT_DP),
                Gravity.END or Gravity.BOTTOM
            ).apply {
                val margin = DensityUtils.intDpToPx(MARGIN_DP)
                // The bottom margin equals the controls' height, so the self preview sits just
                // above the control bar rather than under it.
                setMargins(margin, margin, margin, DensityUtils.intDpToPx(CONTROLS_HEIGHT_DP))
            }
        )
        root.addView(bandwidthWarning, FrameLayout.LayoutParams(match, wrap, Gravity.TOP))
        root.addView(controls, FrameLayout.LayoutParams(match, DensityUtils.intDpToPx(CONTROLS_HEIGHT_DP), Gravity.BOTTOM))
        // Starts fully transparent; only showAll's fade makes it visible.
        root.alpha = 0f
        container.addView(root, FrameLayout.LayoutParams(match, match))

        typeface?.let { mainPreview.setFont(it) }
        // TalkBack's state is passed as a function, so each call reads the current accessibility
        // setting.
        controls.initialize(rendererFactory) { isTalkBackOn() }
        controls.publishAudio = audioEnabled
        controls.publishVideo = videoEnabled
        controls.setEventListener(object : ControlButtons.EventListener {
            override fun onControlAction(action: ControlAction, view: View) {
                // Only the action is forwarded; the pressed view is dropped.
                controlListener(action)
            }
        })
        thumbnails.onItemClick = { selectionListener(it.complexId) }
        // Layouts happen often, so the orientation is compared with the stored one and the
        // callback fires once per rotation; posting it runs it after the current layout pass.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val current = context.resources.configuration.orientation
            if (current != orientation) {
                orientation = current
                root.post { rotationCallback() }
            }
        }
    }

    override fun setSelfPreviewView(view: View) {
        (view.parent as? ViewGroup)?.removeView(view)
        selfPreview.removeAllViews()
        selfPreview.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    override fun setMainPreview(state: SubscriberState?) {
        // With no state the picture and label are cleared, but the no audio and no video icons
        // keep their last visibility.
        if (state == null) {
            mainPreview.clearPreview()
            mainPreview.setLabel(null)
            return
        }
        val view = state.view
        if (view != null) {
            mainPreview.setPreview(view, state.isPublished)
        } else {
            // A subscriber without a view still gets its label and icons; only the picture is
            // cleared.
            mainPreview.clearPreview()
        }
        mainPreview.setLabel(state.displayName)
        mainPreview.setNoAudioIconVisible(!state.isAudioEnabled)
        mainPreview.setNoVideoIconVisible(!state.isVideoEnabled)
    }

    /**
     * Each tile keeps a 4:3 shape; the strip is hidden while there are none.
     */
    override fun setSubscribers(states: List<SubscriberState>) {
        // The tile's height is the strip's 96 dp less 8 dp at top and bottom; its width is 4/3 of
        // that in integer pixels, so if intDpToPx(80) gives 160 the tile is 213 by 160.
        val height = DensityUtils.intDpToPx(THUMBNAIL_HEIGHT_DP - 2 * MARGIN_DP)
        val specs = ThumbnailsListView.ThumbnailLayoutSpecs(height * 4 / 3, height)
        thumbnails.setItems(states.map { state ->
            ThumbnailsListView.ThumbnailItem(
                complexId = state.id,
                label = state.displayName,
                hasAudio = state.isAudioEnabled,
                hasVideo = state.isVideoEnabled,
                isScreenSharing = state.isPublished,
                isSpeaking = false,
                videoView = state.view,
                layoutSpecs = specs
            )
        })
        thumbnails.visibility = if (states.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun setBandwidthWarningVisible(visible: Boolean) {
        if (visible) bandwidthWarning.show() else bandwidthWarning.hide()
    }

    override fun setAudioPublished(published: Boolean) {
        controls.publishAudio = published
    }

    override fun showAll(onShown: Runnable?) {
        container.visibility = View.VISIBLE
        // Cancelling also drops the running fade's end action, since withEndAction runs only when
        // an animation ends normally; a hide cut short by a show never runs its onHidden. The fade
        // starts from the current alpha.
        root.animate().cancel()
        root.animate().alpha(1f).setDuration(FADE_MS).withEndAction { onShown?.run() }
    }

    override fun hideAll(onHidden: () -> Unit) {
        root.animate().cancel()
        root.animate().alpha(0f).setDuration(FADE_MS).withEndAction { onHidden() }
    }

    override fun hideContainer() {
        root.animate().cancel()
        // The fade is cancelled first so none keeps running on the detached root.
        container.removeView(root)
        container.visibility = View.GONE
    }

    override fun showLeaveCallDialog(onLeave: () -> Unit) {
        // The negative button has no listener, so it only dismisses the dialog.
        AlertDialog.Builder(context)
            .setMessage(rendererFactory.format("Are you sure you want to leave the call?"))
            .setPositiveButton(rendererFactory.format("Leave Call")) { _, _ -> onLeave() }
            .setNegativeButton(rendererFactory.format("Cancel"), null)
            .show()
    }

    /**
     * Touch exploration is what TalkBack turns on; a missing service counts as off.
     */
    private fun isTalkBackOn(): Boolean =
        (context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.isTouchExplorationEnabled == true

    private companion object {
        const val THUMBNAIL_HEIGHT_DP = 96
        const val SELF_WIDTH_DP = 90
        const val SELF_HEIGHT_DP = 120
        const val CONTROLS_HEIGHT_DP = 88
        const val MARGIN_DP = 8
        const val FADE_MS = 300L
    }
}
