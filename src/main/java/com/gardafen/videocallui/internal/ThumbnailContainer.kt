/*
 * Builds one call-participant cell: an inflated layout whose frame holds at most one video view
 * clipped to an outline, plus a label with start and end icons and a separate speaking outline
 * view. Setters store flags, then call private update helpers that recompute each visible effect
 * from all stored flags, so setters may be called in any order.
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

import app.display.DensityUtils
import video.NavigationController

import app.res.DrawableIds
import app.res.R.layout as LayoutIds
import app.res.R.id as ViewIds

internal class ThumbnailContainer : ConstraintLayout {

    private val videoContainer: FrameLayout
    private val labelTextView: TextView
    private val videoStreamImageView: ImageView
    private val speakingOutlineView: View

    /**
     * State read by the update helpers; hasAudio and hasVideo stay false until their setters run.
     */
    private var label: String? = null
    private var hasAudio = false
    private var hasVideo = false
    private var screenSharing = false
    private var speaking = false

    /**
     * Inflating with attachToRoot true makes the child views exist here for findViewById; the !!
     * fails fast if the layout lacks one of the ids.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(LayoutIds.thumbnail_container, this, true)
        videoContainer = findViewById<FrameLayout>(ViewIds.tdh_video_container)!!
        labelTextView = findViewById<TextView>(ViewIds.tdh_label_text_view)!!
        videoStreamImageView = findViewById<ImageView>(ViewIds.tdh_video_stream_image_view)!!
        speakingOutlineView = findViewById<View>(ViewIds.tdh_speaking_outline_view)!!

        // clipToOutline makes the container clip its video to the outline the provider returns,
        // sized from 5 dp converted to pixels.
        videoContainer.outlineProvider = NavigationController.createOutlineProvider(DensityUtils.dpToPx(5F))
        videoContainer.clipToOutline = true
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(LayoutIds.thumbnail_container, this, true)
        videoContainer = findViewById<FrameLayout>(ViewIds.tdh_video_container)!!
        labelTextView = findViewById<TextView>(ViewIds.tdh_label_text_view)!!
        videoStreamImageView = findViewById<ImageView>(ViewIds.tdh_video_stream_image_view)!!
        speakingOutlineView = findViewById<View>(ViewIds.tdh_speaking_outline_view)!!

        videoContainer.outlineProvider = NavigationController.createOutlineProvider(DensityUtils.dpToPx(5F))
        videoContainer.clipToOutline = true
    }

    fun setVideoView(videoView: View, isScreenSharing: Boolean) {
        screenSharing = isScreenSharing

        // An already-shown view is left in place, so rebinding does not detach a live video.
        // Otherwise the view leaves any old parent first, because a view may have only one parent,
        // and old content is dropped so the frame holds one video.
        if (videoContainer.indexOfChild(videoView) == -1) {
            (videoView.parent as? ViewGroup)?.removeView(videoView)
            videoContainer.removeAllViews()
            videoContainer.addView(videoView)
        }
        // The label's start icon depends on screenSharing, so it is refreshed here.
        updateAudioIcon()
        updateContentDescription()
    }

    fun clearVideoView() {
        videoContainer.removeAllViews()
    }

    fun setLabel(newLabel: String?) {
        this.label = newLabel

        labelTextView.text = newLabel
        labelTextView.visibility = View.VISIBLE

        updateContentDescription()
    }

    fun setSpeaking(isSpeaking: Boolean) {
        this.speaking = isSpeaking

        updateSpeakingOutline()
    }

    /**
     * hasAudio is the inverse, so true means muted; audio drives the end icon, outline and
     * description, so all three refresh.
     */
    fun setNoAudioIconVisible(visible: Boolean) {
        hasAudio = !visible

        updateAudioIcon()
        updateSpeakingOutline()
        updateContentDescription()
    }

    fun setNoVideoIconVisible(visible: Boolean) {
        hasVideo = !visible

        videoStreamImageView.visibility = if (visible) View.VISIBLE else View.GONE

        updateContentDescription()
    }

    fun setFont(typeface: Typeface) {
        labelTextView.typeface = typeface
    }

    private fun updateAudioIcon() {
        // Resource id 0 means no drawable on that side; screen sharing while muted shows both
        // icons.
        val labelStartIcon = when {
            screenSharing -> DrawableIds.ic_screen_sharing
            else -> 0
        }
        val labelEndIcon = when {
            !hasAudio -> DrawableIds.ic_no_audio
            else -> 0
        }
        labelTextView.setCompoundDrawablesWithIntrinsicBounds(
            labelStartIcon,
            0,
            labelEndIcon,
            0
        )
    }

    private fun updateSpeakingOutline() {
        // Shown only while speaking and not muted.
        speakingOutlineView.visibility =
            if (speaking && hasAudio) View.VISIBLE else View.GONE
    }

    private fun updateContentDescription() {
        // Example: label "#3", not screen sharing, muted gives "#3 Video. Microphone mute"; a null
        // label leaves the text starting with a space.
        val prefixText = label ?: ""
        val videoType = when (screenSharing) {
            true -> "Screen Sharing"
            false -> "Video"
        }
        val microphoneType = when (hasAudio) {
            true -> "unmute"
            false -> "mute"
        }
        labelTextView.contentDescription = "$prefixText $videoType. Microphone $microphoneType"
    }

    companion object
}
