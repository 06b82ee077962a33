/*
 * Plays a video file on a TextureView inside a FrameLayout, sizes itself to the video's aspect
 * ratio, and toggles play and pause on tap with a fading play button. initPlayer installs a
 * surface listener. Once the surface exists, the lazily created MediaPlayer is reset, bound to
 * that surface, given the path and prepared. After preparation a delayed seek displays an early
 * frame as a thumbnail. Size callbacks store the video dimensions and request a layout, which
 * onMeasure uses to scale the view. Playback events go to an optional listener, and release should
 * be the final call because a released MediaPlayer cannot be reused.
 */
package com.ixsafen.android.sdk.capture.ui.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.annotation.StringRes
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.internal.util.logging.Timber
import com.ixsafen.android.sdk.capture.utils.animateToAlpha
import com.ixsafen.android.sdk.capture.utils.setContentDescription
import java.io.IOException

internal class ScalableVideoPlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val videoViewTexture: TextureView
    /**
     * Video size in pixels as reported by the player; while either value is 0, onMeasure keeps the
     * default measurement.
     */
    private var videoW: Int = 0
    private var videoH: Int = 0
    private var listener: ScalableVideoPlayerListener? = null

    init {
        val view = inflate(context, R.layout.ixsafen_scalable_video_view, this)
        videoViewTexture = view.findViewById<TextureView>(R.id.videoView)!!

        // When pausing, the play button fades in; when starting, it fades out.
        view.setOnClickListener {
            if (mediaPlayer.isPlaying) {
                view.findViewById<ImageButton>(R.id.play)!!.animateToAlpha(
                    targetAlpha = 1.0f
                )
                mediaPlayer.pause()
                listener?.onVideoPaused()
            } else {
                view.findViewById<ImageButton>(R.id.play)!!.animateToAlpha(
                    targetAlpha = 0.0f
                )
                mediaPlayer.start()
                listener?.onVideoStarted()
            }
        }

        setVideoViewScreenReaderContent(
            contentDescriptionStringId = R.string.ixsafen_video_confirmation_video_accessibility,
            stateDescriptionStringId = R.string.ixsafen_video_confirmation_button_play_and_pause_accessibility
        )
    }

    /**
     * Created on first access, which can come from the tap handler, the surface callback or the
     * public getters.
     */
    private val mediaPlayer: MediaPlayer by lazy {
        MediaPlayer().apply {
            setOnVideoSizeChangedListener { _, width, height ->
                videoW = width
                videoH = height
                // Triggers onMeasure again so that the view takes on the new aspect ratio.
                requestLayout()
            }
            // Rewinds to the start and shows the play button again, so the next tap replays the
            // video from the beginning.
            setOnCompletionListener {
                listener?.onVideoFinished()
                seekTo(0)
                findViewById<ImageButton>(R.id.play)!!.animateToAlpha(
                    targetAlpha = 1.0f
                )
            }
            setOnPreparedListener {
                setThumbnail()
            }
            setOnErrorListener { _, what, extra ->
                Timber.e("Media player error: $what - $extra")
                listener?.onVideoError()
                // Returning true marks the error as handled, so MediaPlayer does not also invoke
                // the completion listener.
                true
            }
            setScreenOnWhilePlaying(true)
        }
    }

    private fun setThumbnail() {
        findViewById<TextureView>(R.id.videoView)?.apply {
            // The seek runs THUMBNAIL_DRAW_DELAY_MS (200 ms) after preparation and targets
            // position 100 ms. It catches IllegalStateException in case the player has since left
            // a seekable state.
            postDelayed({
                // Seek to a position that would show an image that is not completely black in most cases
                try {
                    mediaPlayer.seekTo(100)
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }, THUMBNAIL_DRAW_DELAY_MS)
        }
    }

    fun initPlayer(videoPath: String) {
        videoViewTexture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, w: Int, h: Int) {
                with(mediaPlayer) {
                    // Returns the player to its idle state so that a new surface and data source
                    // can be set if the surface is created again.
                    reset()
                    setSurface(Surface(surfaceTexture))
                    setVideoPath(videoPath)
                    try {
                        // The prepare call is synchronous; after it succeeds, the prepared
                        // listener schedules the thumbnail seek.
                        prepare()
                    } catch (exception: IOException) {
                        exception.printStackTrace()
                        listener?.onVideoError()
                    } catch (exception: IllegalStateException) {
                        // No data source was set; setVideoPath has already reported the error.
                        exception.printStackTrace()
                    }
                }
            }

            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, w: Int, h: Int) {
                // No-op
            }

            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean = true

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
                // No-op
            }
        }
    }

    /**
     * An IOException goes to the listener, and any other exception from setDataSource propagates
     * to the caller.
     */
    private fun setVideoPath(videoPath: String) {
        try {
            mediaPlayer.setDataSource(videoPath)
        } catch (exception: IOException) {
            exception.printStackTrace()
            listener?.onVideoError()
        }
    }

    private fun setVideoViewScreenReaderContent(
        @StringRes contentDescriptionStringId: Int,
        @StringRes stateDescriptionStringId: Int
    ) {
        with(findViewById<TextureView>(R.id.videoView)!!) {
            setContentDescription(contentDescriptionStringId)
            // Adds a state description for screen readers on top of the default node info.
            ViewCompat.setAccessibilityDelegate(this, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.stateDescription = host.context.getString(stateDescriptionStringId)
                }
            })
        }
    }

    /**
     * Playback position in milliseconds.
     */
    fun getCurrentTimestamp(): Int = mediaPlayer.currentPosition

    fun isPlaying(): Boolean = mediaPlayer.isPlaying

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val specHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTop - paddingBottom
        val specWidth = MeasureSpec.getSize(widthMeasureSpec)

        if (videoH == 0 || videoW == 0) return

        // Portrait video scales to the available height and landscape video to the width. For
        // example, 720x1280 with a height of 1000 gives a ratio of 0.78125 and a width of 562 plus
        // padding. 1280x720 with a width of 1080 gives a ratio of 0.84375 and a height of 607 plus
        // padding.
        val ratio = when {
            (videoH >= videoW) -> {
                (specHeight / videoH.toFloat())
            }
            else -> {
                (specWidth / videoW.toFloat())
            }
        }

        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
            ((videoH * ratio) + paddingTop + paddingBottom).toInt(),
            MeasureSpec.EXACTLY
        )
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
            ((videoW * ratio).toInt() + paddingEnd + paddingStart),
            MeasureSpec.EXACTLY
        )

        setMeasuredDimension(childWidthMeasureSpec, childHeightMeasureSpec)
        // Children are measured with the same EXACTLY specs, so the TextureView fills the scaled
        // area.
        measureChildren(childWidthMeasureSpec, childHeightMeasureSpec)
    }

    fun setListener(listener: ScalableVideoPlayerListener) {
        this.listener = listener
    }

    fun setMirrorVideo(mirror: Boolean) {
        // A negative scaleX flips the texture horizontally around its pivot.
        findViewById<TextureView>(R.id.videoView)!!.scaleX = if (mirror) -1f else 1f
    }

    /**
     * After stop, the player must be prepared again before it can play, and the play button is
     * shown at full opacity.
     */
    fun stop() {
        if (mediaPlayer.isPlaying) {
            mediaPlayer.pause()
        }
        mediaPlayer.stop()
        findViewById<ImageButton>(R.id.play)!!.alpha = 1.0f
    }

    fun release() {
        with(mediaPlayer) {
            stop()
            // Clears the completion callback before the player is released.
            setOnCompletionListener(null)
            release()
        }
        // Detaching the surface listener keeps a later surface callback from touching the released
        // player.
        videoViewTexture.surfaceTextureListener = null
    }

    companion object {
        private const val THUMBNAIL_DRAW_DELAY_MS = 200L
    }
}
