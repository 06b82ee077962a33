package com.ixsafen.android.sdk.capture.ui.camera

import android.graphics.RectF
import android.hardware.Camera
import com.ixsafen.android.sdk.capture.ui.camera.capture.VideoCaptureConfig
import com.ixsafen.android.sdk.capture.ui.camera.exception.UnknownCameraException
import com.ixsafen.android.sdk.capture.ui.camera.view.CameraSourcePreview

/**
 * The device camera behind a capture screen: it opens the front or rear camera into the
 * preview (which takes its pictures and recordings), hands each preview frame to its listener,
 * and keeps the overlay's rectangles (the preview limits) that frames and pictures are cut to.
 */
@Suppress("DEPRECATION")
internal class CameraWrapper(
    private val cameraPreview: CameraSourcePreview,
    private val listener: CameraWrapperListener
) {

    /**
     * Hears the camera: its preview is there, it can't be had, and each preview frame.
     */
    interface CameraWrapperListener {
        fun onCameraPreviewAvailable()

        fun onCameraUnavailable()

        fun onCameraNotFound()

        fun onNextFrame(data: ByteArray, width: Int, height: Int, rotation: Int)

        fun onUnknownCameraError(exception: UnknownCameraException)
    }

    private var camera: Camera? = null
    private var isFront = false
    private var horizontalWeight = 1f
    private var verticalWeight = 1f

    val isRecording: Boolean
        get() = cameraPreview.recorder != null

    /**
     * The torch of the open camera; kept for the next camera that opens.
     */
    var torchMode: TorchMode = TorchMode.OFF
        set(value) {
            field = value
            applyTorch()
        }

    /** The overlay's outline that the member sees, in view pixels. */
    var innerPreviewLimits: RectF? = null
        private set

    /** The part of the view that is kept, in view pixels. */
    var outerPreviewLimits: RectF? = null
        private set

    val innerPreviewLimitsFrame: Frame?
        get() = innerPreviewLimits?.toFrame()

    val outerPreviewLimitsFrame: Frame?
        get() = outerPreviewLimits?.toFrame()

    init {
        // The preview is there once the view is laid out.
        cameraPreview.post { listener.onCameraPreviewAvailable() }
    }

    fun setIsFront(isFront: Boolean) {
        this.isFront = isFront
    }

    /**
     * Opens the camera for pictures (a preview), unless it is open.
     */
    fun start(forVideo: Boolean, mirrored: Boolean) {
        open()
    }

    /**
     * Opens the camera for a video of the config's limits, unless it is open.
     */
    fun start(forVideo: Boolean, config: VideoCaptureConfig) {
        open()
    }

    private fun open() {
        if (camera != null) return
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull {
            val info = Camera.CameraInfo()
            Camera.getCameraInfo(it, info)
            (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == isFront
        }
        if (id == null) {
            listener.onCameraNotFound()
            return
        }
        camera = try {
            Camera.open(id)
        } catch (e: RuntimeException) {
            listener.onCameraUnavailable()
            return
        }
        try {
            cameraPreview.camera = camera
            camera?.setPreviewDisplay(cameraPreview.surfaceView.holder)
            camera?.startPreview()
            applyTorch()
        } catch (e: Exception) {
            listener.onUnknownCameraError(UnknownCameraException(e.message))
        }
    }

    private fun applyTorch() {
        val camera = camera ?: return
        try {
            val parameters = camera.parameters
            parameters.flashMode = when (torchMode) {
                TorchMode.ON -> Camera.Parameters.FLASH_MODE_TORCH
                TorchMode.AUTO -> Camera.Parameters.FLASH_MODE_AUTO
                TorchMode.OFF -> Camera.Parameters.FLASH_MODE_OFF
            }
            camera.parameters = parameters
        } catch (e: RuntimeException) {
            // a camera without a torch keeps its light as it is
        }
    }

    /**
     * Each preview frame goes to the listener, with its size.
     */
    fun setFrameCallback() {
        camera?.setPreviewCallback { data, cam ->
            val size = cam.parameters.previewSize
            listener.onNextFrame(data, size.width, size.height, 0)
        }
    }

    /**
     * Stops the preview's recording; its file is deleted unless keepFile.
     */
    fun finishRecording(keepFile: Boolean) {
        cameraPreview.stopRecording()
        if (!keepFile) cameraPreview.recordingFile?.delete()
    }

    fun stop() {
        if (isRecording) finishRecording(false)
        camera?.setPreviewCallback(null)
        camera?.stopPreview()
    }

    fun release() {
        camera?.release()
        camera = null
        cameraPreview.camera = null
    }

    /**
     * The share of the view's width and height that the kept part takes, for the preview size.
     */
    fun configureCamera(horizontalWeight: Float, verticalWeight: Float) {
        this.horizontalWeight = horizontalWeight
        this.verticalWeight = verticalWeight
    }

    fun setPreviewLimits(innerLimits: RectF, outerLimits: RectF) {
        innerPreviewLimits = innerLimits
        outerPreviewLimits = outerLimits
    }

    /**
     * How much the preview is scaled over a picture of the camera's picture size.
     */
    fun getZoomFactor(viewHeight: Int, viewWidth: Int): Float {
        val size = camera?.parameters?.pictureSize ?: return 1f
        return maxOf(viewWidth.toFloat() / size.width, viewHeight.toFloat() / size.height).takeIf { it > 0f } ?: 1f
    }

    fun getHorizontalOffset(viewHeight: Int, viewWidth: Int): Float {
        val size = camera?.parameters?.pictureSize ?: return 0f
        return (size.width * getZoomFactor(viewHeight, viewWidth) - viewWidth) / 2f
    }

    fun getVerticalOffset(viewHeight: Int, viewWidth: Int): Float {
        val size = camera?.parameters?.pictureSize ?: return 0f
        return (size.height * getZoomFactor(viewHeight, viewWidth) - viewHeight) / 2f
    }

    private fun RectF.toFrame() = Frame(width().toInt(), height().toInt(), left.toInt(), top.toInt())
}
