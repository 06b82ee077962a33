package com.gardafen.members.sdk.views

import android.content.Context
import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import app.ui.AppUtils
import app.util.DebugLog
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoSize
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.gardafen.members.sdk.data.FormField
import java.util.HashMap
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class VideoPlayerView(
    context: Context, private val field: FormField
) : FrameLayout(context), FormElement {

    override fun getField(): FormField = field

    private var configuredWidth = -1

    private var configuredHeight = -2

    private var videoWidth = -1

    private var videoHeight = -1

    private var audioVolume = 0F

    private var autoPlay = true

    private var autoReplay = true

    private var showControls = false

    private var controlsTimeout = 0F

    private var playStart = 0F

    private val player: ExoPlayer

    private val playerView: StyledPlayerView

    /**
     * Computes the density-adjusted width of the view based on the provided width and display density.
     * If no width is provided (-1), it uses the current view width, or -1 while the view has no width yet.
     *
     * @return The computed width in pixels after applying density adjustment.
     */
    private fun computeBaseWidth(): Int =
        when (configuredWidth) {
            -1 -> if (width != 0) width else -1
            else -> (configuredWidth * density).roundToInt()
        }

    /**
     * Computes the height of the video based on the specified height, video dimensions,
     * and layout constraints. If the height is not specified (-2), it calculates the height
     * using the width, maintaining the video's aspect ratio, or keeps -2 while the video size
     * is unknown. For a fixed height value, it converts the given height to pixels based on
     * the screen density.
     *
     * @return The computed height in pixels, or -2 if no height can be calculated yet.
     */
    private fun computeHeight(): Int =
        when (configuredHeight) {
            -2 ->
                when {
                    // Until the first size report from the player arrives, the height stays -2,
                    // which is the layout value for wrap content. Example: with a 1080 px base
                    // width and a 1920x1080 video, the height is 1080 / (1920/1080) = 607.5,
                    // rounded to 608.
                    videoWidth == -1 || videoHeight == -1 -> -2
                    else -> ((computeBaseWidth() / (videoWidth.toFloat() / videoHeight)).roundToInt())
                }
            else -> (configuredHeight * density).roundToInt()
        }

    /**
     * Computes the width of the view, preserving the video aspect ratio if possible.
     *
     * @return The computed width in pixels.
     */
    private fun computeWidth(): Int {
        val baseWidth = computeBaseWidth()
        return when {
            videoWidth != -1 && videoHeight != -1 -> {
                // Because the height comes from the base width, this ratio usually equals the
                // video ratio. It only exceeds it when a fixed height leaves the view wider than
                // the video, and then the width shrinks to the height times the video ratio.
                val viewAspectRatio = baseWidth.toFloat() / computeHeight()
                val videoAspectRatio =  videoWidth.toFloat() / videoHeight
                when {
                    viewAspectRatio > videoAspectRatio -> (computeHeight() * videoAspectRatio).roundToInt()
                    else -> baseWidth
                }
            }
            else -> baseWidth
        }
    }

    /**
     * The width is only applied or used for margins once the view has been measured and the
     * computed width fits inside it. Otherwise the player could overflow, or the margin arithmetic
     * could go negative.
     */
    private fun canFitWidth(): Boolean =
        computeWidth() != -1 && width != 0 && computeWidth() <= width

    private val density: Float
        get() = context.resources.displayMetrics.density

    /**
     * Reads and applies configuration values for the view from the field data.
     * The configuration includes width, height, audio volume, and playback options.
     */
    private fun readConfig() {
        DebugLog.logInfo(this, "field config: ${field.data}")

        (AppUtils.getFieldDataValue(field, "width") as? String)?.let { value ->
            AppUtils.parseIntOrDefault(value).takeIf { it != -1 }?.let {
                // A parsed value of -1 is ignored, so both a failed parse and an explicit -1 keep
                // the default, which is to follow the view's own width.
                configuredWidth = it
            }
        }

        (AppUtils.getFieldDataValue(field, "height") as? String)?.let { value ->
            AppUtils.parseIntOrDefault(value).takeIf { it != -1 }?.let {
                // Only -1 is filtered out here, so a configured -2 still selects the aspect-ratio
                // height.
                configuredHeight = it
            }
        }

        (AppUtils.getFieldDataValue(field, "audioVolume") as? Number)?.let {
            audioVolume = it.toFloat()
        }

        (AppUtils.getFieldDataValue(field, "autoPlay") as? Boolean)?.let {
            autoPlay = it
        }

        (AppUtils.getFieldDataValue(field, "autoReplay") as? Boolean)?.let {
            autoReplay = it
        }

        (AppUtils.getFieldDataValue(field, "showControls") as? Boolean)?.let {
            showControls = it
        }

        (AppUtils.getFieldDataValue(field, "showControlsTimeout") as? Number)?.let {
            controlsTimeout = it.toFloat()
        }

        (AppUtils.getFieldDataValue(field, "playStart") as? Number)?.let {
            playStart = it.toFloat()
        }
    }

    /**
     * Fetches and loads the media source for playback. Handles potential exceptions by logging an error message.
     */
    private fun loadMedia() {
        try {
            // If there is no first option, or its value can't be parsed, an exception is thrown.
            // It is caught below, logged, and the view is left without media.
            val mediaUri = Uri.parse(field.options[0].value)
            val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, "gardafen"))
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaUri))
            player.setMediaSource(mediaSource)
            player.prepare()
        } catch (_: Exception) {
            DebugLog.logError(this, "No video data for VideoPlayer")
        }
    }

    /**
     * Updates the layout parameters of the video player view based on the computed height and width,
     * ensuring that the layout adapts to the constraints of the parent view. If the width cannot fit,
     * only the height is adjusted. After updating, the layout parameters are applied on the main thread.
     */
    private fun updateLayout() {
        playerView.layoutParams.apply {
            height = computeHeight()
            if (canFitWidth()) {
                width = computeWidth()
            }
            // The layout params are reassigned in a posted call. This path runs from onSizeChanged
            // and from player callbacks, and assigning params during a layout pass may not trigger
            // a relayout.
            this@VideoPlayerView.post {
                playerView.layoutParams = this
            }
        }
    }

    /**
     * Updates the left margin of the video player view to ensure proper alignment
     * within the layout. The positioning adjusts horizontally based on predefined options.
     */
    private fun updateMargins() {
        if (!canFitWidth()) return
        (playerView.layoutParams as MarginLayoutParams).apply {
            leftMargin = when {
                field.params.contains("JalriRaOptionLeft") -> 0
                // A right-aligned player is pushed over by the full leftover width. The centered
                // case splits it, so a 1080 px view with a 720 px player gets a 180 px left
                // margin.
                field.params.contains("JalriRaOptionRight") -> this@VideoPlayerView.width - computeWidth()
                else -> ((this@VideoPlayerView.width - computeWidth()) / 2.0F).roundToInt()
            }
        }
    }

    override fun getBottomMargin(): Int = 0

    init {
        field.view = this
        readConfig()
        if (field.color.isNotEmpty())
            setBackgroundColor(PulseColors.resolveColor(context, field.color))

        // The player view must exist before updateLayout, since both layout helpers read its
        // layout params. At this point the video size is unknown, so the height resolves from the
        // configured value or stays wrap content.
        playerView = StyledPlayerView(context)
        addView(playerView)
        updateLayout()

        player = ExoPlayer.Builder(context).build()
        player.setVideoTextureView(TextureView(context))
        player.volume = audioVolume
        player.addListener(object : Player.Listener {
            // This callback is the first point where the real video dimensions are known.
            // Recording them here lets the height follow the aspect ratio, and the margins are
            // recomputed against the new width.
            override fun onVideoSizeChanged(videoSize: VideoSize) {
                super.onVideoSizeChanged(videoSize)
                videoWidth = videoSize.width
                videoHeight = videoSize.height
                updateLayout()
                updateMargins()
            }
        })
        playerView.player = player

        loadMedia()
        player.playWhenReady = autoPlay
        // The configured start position is in seconds, while the player takes milliseconds. For
        // example, 2.5 becomes 2500.
        player.seekTo((playStart * 1000).roundToLong())
        // Repeat mode: 2 repeats all, 0 turns repeating off.
        player.repeatMode = if (autoReplay) 2 else 0

        playerView.useController = showControls
        if (showControls)
            // The controller timeout is configured in seconds and converted to milliseconds. It is
            // only applied when controls are shown.
            playerView.controllerShowTimeoutMs = (controlsTimeout * 1000).roundToInt()
    }

    override fun validate() = Unit

    override fun reset() = Unit

    override fun setFieldValue(value: Any?) = Unit

    override fun getFieldValue(): Any? {
        // The player reports its position in milliseconds, and the form value carries seconds as a
        // float.
        val position = player.currentPosition / 1000F
        return HashMap<String, Any?>().apply {
            put("position", position)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FormScreenBuilder.helper.applyFieldMargins(context, field)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateLayout()
        updateMargins()
    }

    companion object {
        private var tagName = "videoPlayer"

        fun create(context: Context, root: ViewGroup, field: FormField, customAlignment: Int): Boolean {
            val playerView = VideoPlayerView(context, field)
            FormScreenBuilder.helper.addViewToGroup(playerView, root, customAlignment)
            FormScreenBuilder.helper.applyFieldMargins(context, field)

            return true
        }

        val TAG_NAME: String
            get() = tagName
    }
}
