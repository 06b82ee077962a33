/*
 * Shows one participant's preview view with a label, a no-video icon and status drawables. The
 * setters record screen-sharing, audio and speaking state in fields. They then rebuild the label
 * drawables and content description from all of those fields, so the result does not depend on the
 * order of the calls.
 */
package com.gardafen.videocallui.internal

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.res.DrawableIds
import app.res.R.layout as LayoutIds
import app.res.R.id as ViewIds

internal class MainPreviewContainer(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    private val labelView: TextView
    private val previewLayout: FrameLayout
    private val noVideoIcon: ImageView

    private var videoEnabled = false
    private var audioEnabled = false
    private var screenSharing = false

    private var speaking = false
    private var labelText: String? = null

    init {
        LayoutInflater.from(this.context).inflate(LayoutIds.main_preview_container, this, true)
        previewLayout = findViewById<View>(ViewIds.tdh_main_preview_layout) as FrameLayout
        labelView = findViewById<View>(ViewIds.tdh_main_label_text_view) as TextView
        noVideoIcon = findViewById<View>(ViewIds.tdh_main_no_video_image_view) as ImageView
    }

    private fun updateContentDescription() {
        // For example, no label, camera video and audio off give " Video. Microphone mute".
        labelView.contentDescription = (labelText ?: "") +
                " " + (if (screenSharing) "Screen Sharing" else "Video") +
                ". Microphone " + (if (audioEnabled) "unmute" else "mute")
    }

    private fun updateLabelDrawables() {
        // 0 means no drawable on that side. The missing-audio icon takes precedence over the
        // speaking icon.
        val startDrawable = if (screenSharing) DrawableIds.screen_sharing else 0
        val endDrawable = if (!audioEnabled) {
            DrawableIds.no_audio
        } else if (speaking) {
            DrawableIds.speaking
        } else {
            0
        }
        labelView.setCompoundDrawablesWithIntrinsicBounds(startDrawable, 0, endDrawable, 0)
    }

    fun setPreview(view: View, isScreenSharing: Boolean) {
        screenSharing = isScreenSharing
        // Setting the same view again only refreshes the label. A new view is first removed from
        // its old parent, since Android will not add a view that still has one, and then it
        // replaces any earlier preview.
        if (previewLayout.indexOfChild(view) == -1) {
            (view.parent as? ViewGroup)?.removeView(view)
            previewLayout.removeAllViews()
            previewLayout.addView(view)
        }
        updateLabelDrawables()
        updateContentDescription()
    }

    fun setLabel(label: String?) {
        labelText = label
        labelView.text = label
        updateContentDescription()
    }

    /**
     * The parameter is true when audio is off, so it is stored inverted as audioEnabled.
     */
    fun setNoAudioIconVisible(disabled: Boolean) {
        audioEnabled = !disabled
        updateLabelDrawables()
        updateContentDescription()
    }

    fun setNoVideoIconVisible(disabled: Boolean) {
        videoEnabled = !disabled
        noVideoIcon.visibility = if (disabled) View.VISIBLE else View.GONE
        updateContentDescription()
    }

    /**
     * Only the drawables depend on speaking, so the description is left as it is.
     */
    fun setSpeaking(speaking: Boolean) {
        this.speaking = speaking
        updateLabelDrawables()
    }

    /**
     * The state fields and the label stay as they were; only the preview view is removed.
     */
    fun clearPreview() {
        previewLayout.removeAllViews()
    }

    fun setFont(font: Typeface) {
        labelView.typeface = font
    }
}
