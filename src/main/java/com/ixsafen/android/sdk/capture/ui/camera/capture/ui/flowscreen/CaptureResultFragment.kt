/*
 * Builds the result screen from a step tag and a Result config. In onViewCreated it shows either
 * the video player or the image preview, chosen by media type, and binds both buttons to
 * resultActionListener under the step tag. Only a video keeps its player in videoPlayer, so that
 * onPause can stop playback and onDestroyView can release it.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.MediaType
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.ui.widget.ScalableVideoPlayerView
import com.ixsafen.android.sdk.capture.utils.toGone
import com.ixsafen.android.sdk.capture.utils.toVisible
import java.io.File

/**
 * Shows the captured video or picture back to the member, to keep it (primary button) or to
 * start again (secondary).
 */
internal class CaptureResultFragment : FlowFragment() {

    companion object {
        fun newInstance(stepTag: String, config: ScreenConfig.Result) =
            CaptureResultFragment().apply {
                // Going through newBundle lets stepTag and getScreenConfig read these arguments
                // back; without them, the cast in onViewCreated fails.
                arguments = newBundle(stepTag, config)
            }
    }

    /**
     * Set by the host; a click while it is null is dropped.
     */
    var resultActionListener: ResultStepActionListener? = null

    private var videoPlayer: ScalableVideoPlayerView? = null

    override val layoutId = R.layout.ixsafen_fragment_flow_result

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val config = getScreenConfig() as ScreenConfig.Result
        val player = view.findViewById<ScalableVideoPlayerView>(R.id.videoPlayer)!!
        val imagePreview = view.findViewById<ImageView>(R.id.imagePreview)!!
        when (config.mediaType) {
            MediaType.VIDEO -> {
                imagePreview.toGone()
                player.toVisible()
                // The video is given config.uri as it is, while the image branch below reads the
                // same string as a file path.
                player.initPlayer(config.uri)
                videoPlayer = player
            }
            MediaType.IMAGE -> {
                player.toGone()
                imagePreview.toVisible()
                imagePreview.setImageURI(Uri.fromFile(File(config.uri)))
            }
        }
        view.findViewById<Button>(R.id.primaryButton)!!.apply {
            setText(config.primaryButtonText)
            setOnClickListener { resultActionListener?.onResultStepConfirmAction(stepTag) }
        }
        view.findViewById<Button>(R.id.secondaryButton)!!.apply {
            setText(config.secondaryButtonText)
            setOnClickListener { resultActionListener?.onResultStepDiscardAction(stepTag) }
        }
    }

    override fun onPause() {
        // Stops only a video that is playing; an image screen leaves videoPlayer null.
        videoPlayer?.takeIf { it.isPlaying() }?.stop()
        super.onPause()
    }

    override fun onDestroyView() {
        videoPlayer?.release()
        // Cleared so that a recreated view binds its own player and nothing stale is stopped or
        // released.
        videoPlayer = null
        super.onDestroyView()
    }
}
