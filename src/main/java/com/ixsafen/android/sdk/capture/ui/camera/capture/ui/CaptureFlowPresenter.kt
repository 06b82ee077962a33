/*
 * Runs a camera capture screen by choosing a flow from the launching intent, asking the view for
 * that flow's permissions, and starting the flow once they are granted. The flow then steers the
 * camera through updateCameraRequirement, and the camera is started for image or video, or
 * stopped, only after the preview has reported itself available. Preview frames are wrapped as
 * DocumentDetectionFrame objects and passed to the flow. Taken pictures are cropped to the overlay
 * limits, written to the captured-files directory and reported to the flow. setUp must run before
 * start, and start before the other calls, because together they fill the lateinit fields.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui

import android.content.Intent
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.internal.util.logging.Timber
import com.ixsafen.android.sdk.capture.ui.camera.CameraWrapper
import com.ixsafen.android.sdk.capture.ui.camera.DocumentDetectionFrame
import com.ixsafen.android.sdk.capture.ui.camera.Exif
import com.ixsafen.android.sdk.capture.ui.camera.Frame
import com.ixsafen.android.sdk.capture.ui.camera.OverlayMetrics
import com.ixsafen.android.sdk.capture.ui.camera.TorchMode
import com.ixsafen.android.sdk.capture.ui.camera.capture.VideoCaptureConfig
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.BaseFlow
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.CameraRequirements
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.CameraRequirements.ImageCapture
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.CameraRequirements.VideoCapture
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.FlowFinder
import com.ixsafen.android.sdk.capture.ui.camera.exception.UnknownCameraException
import com.ixsafen.android.sdk.capture.ui.camera.liveness.LivenessInteractor
import com.ixsafen.android.sdk.capture.ui.camera.view.CameraSourcePreview
import com.ixsafen.android.sdk.capture.utils.ImageUtils
import com.ixsafen.android.sdk.capture.utils.rxDispose
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import scheduling.SchedulerHolder

/**
 * As the CameraWrapperListener of the wrapper built in setUp, it receives that wrapper's preview,
 * frame and error callbacks.
 */
internal class CaptureFlowPresenter(
    private val livenessInteractor: LivenessInteractor,
    private val imageUtils: ImageUtils,
    private val schedulersProvider: SchedulersProvider,
) : CameraWrapper.CameraWrapperListener {

    /**
     * Holds the last requirement set by the flow, even while the preview is unavailable, so that
     * onCameraPreviewAvailable can apply it later.
     */
    var cameraRequirement: CameraRequirements = CameraRequirements.None()
        private set

    /**
     * Set by onCameraPreviewAvailable and cleared by stopCamera(); while false, requirement
     * changes are only stored and not applied.
     */
    private var cameraPreviewAvailable: Boolean = false

    private lateinit var flowFinder: FlowFinder
    lateinit var currentFlow: BaseFlow
        private set

    private lateinit var view: CaptureFlow
    private lateinit var cameraWrapper: CameraWrapper

    /**
     * Kept so that metrics measured before the preview appears can still configure the camera in
     * onCameraPreviewAvailable.
     */
    private var overlayMetrics: OverlayMetrics? = null

    /**
     * The running storage poller, if any; it is disposed before a new one starts and on stop,
     * stopVideoRecording and onVideoCaptured.
     */
    private var storageThresholdDisposable: Disposable? = null

    fun setUp(view: CaptureFlow, flowFinder: FlowFinder, cameraPreview: CameraSourcePreview) {
        this.view = view
        this.flowFinder = flowFinder
        this.cameraWrapper = CameraWrapper(cameraPreview, this)
        cameraWrapper.setIsFront(false)
    }

    fun start(intent: Intent) {
        // The flow is registered as a lifecycle observer here, but it is not started until
        // permissionHasGranted.
        currentFlow = flowFinder.findFlow(intent)

        view.activityLifecycle.addObserver(currentFlow)

        val requiredPermissions = currentFlow.getRequiredPermissions()
        view.requestForPermissions(requiredPermissions)
    }

    private fun startFlow() = currentFlow.start()


    private fun startCameraForImage(capture: ImageCapture) {
        cameraWrapper.torchMode = capture.torchMode
        cameraWrapper.start(false, false)
        cameraWrapper.setFrameCallback()
    }

    private fun startCameraForVideo(capture: VideoCapture) {
        cameraWrapper.torchMode = capture.torchMode
        cameraWrapper.start(true, capture.captureConfig)
        cameraWrapper.setFrameCallback()
    }

    fun startVideoRecording() {
        // A local copy lets the smart cast to VideoCapture work on the mutable property.
        val cameraRequirement = cameraRequirement
        if (cameraRequirement is VideoCapture) {
            startStorageThresholdObserver(cameraRequirement.captureConfig)
        }
    }

    private fun startStorageThresholdObserver(config: VideoCaptureConfig) {
        rxDispose(storageThresholdDisposable)
        // Polling starts only when free space is already below maxSize plus the threshold; with
        // maxSize 50 and threshold 10, a reading of 100 skips the poller and a reading of 55
        // starts it.
        if (livenessInteractor.availableStorageSpace < config.maxSize + config.outOfStorageThreshold) {
            // Reads free space once a second and passes on only readings below
            // outOfStorageThreshold; take then ends the stream after the first such reading.
            storageThresholdDisposable = Observable
                .interval(STORAGE_OBSERVER_TIME_CHECK_INTERVAL_MILLISECONDS, TimeUnit.MILLISECONDS, SchedulerHolder.defaultScheduler())
                .map {
                    livenessInteractor.availableStorageSpace
                }
                .filter {
                    it < config.outOfStorageThreshold
                }
                .take(TAKE_ONE_EVENT)
                .subscribeOn(schedulersProvider.io)
                .observeOn(schedulersProvider.ui)
                .subscribe({
                    // The recording is discarded rather than kept, and the view is then told that
                    // storage ran out.
                    cameraWrapper.finishRecording(keepFile = false)
                    view.onStorageThresholdReached()
                }, { e ->
                    Timber.e(e, "Error on available storage calculation: ${e.message}")
                })
        }
    }

    fun stopVideoRecording(save: Boolean) {
        rxDispose(storageThresholdDisposable)
        cameraWrapper.torchMode = TorchMode.OFF
        // finishRecording is called only when a recording is in progress; the torch is turned off
        // either way.
        if (cameraWrapper.isRecording) {
            cameraWrapper.finishRecording(save)
        }
    }

    fun permissionHasGranted() {
        startFlow()
    }

    private fun stopCamera(none: CameraRequirements.None) {
        cameraWrapper.torchMode = none.torchMode
        cameraWrapper.stop()
        cameraWrapper.release()
    }

    fun updateCameraRequirement(cameraRequirements: CameraRequirements) {
        // A requirement equal to the current one returns early, so repeating it neither restarts
        // nor stops the camera.
        if (cameraRequirement == cameraRequirements) return
        cameraRequirement = cameraRequirements
        updateCameraState(cameraRequirements)
    }

    private fun updateCameraState(requirements: CameraRequirements) {
        // Before the preview exists, nothing is applied; onCameraPreviewAvailable replays the
        // stored requirement.
        if (!cameraPreviewAvailable) return
        when (requirements) {
            is VideoCapture -> {
                startCameraForVideo(requirements)
            }
            is ImageCapture -> {
                startCameraForImage(requirements)
            }
            is CameraRequirements.None -> {
                // None stops the camera and also releases it.
                stopCamera(requirements)
            }
        }
    }

    override fun onCameraPreviewAvailable() {
        cameraPreviewAvailable = true

        overlayMetrics?.let {
            cameraWrapper.configureCamera(it.bigHorizontalWeight, it.verticalWeight)
        }

        // Applies whichever requirement the flow set while the preview was not yet ready.
        updateCameraState(cameraRequirement)
    }

    override fun onCameraUnavailable() {
        view.showMessage(
            R.string.ixsafen_generic_error_title,
            R.string.ixsafen_generic_error_camera_used_by_other_app
        ) {
            view.finishActivity()
        }
    }

    override fun onCameraNotFound() {
        view.showMessage(
            R.string.ixsafen_generic_error_title,
            R.string.ixsafen_generic_error_camera_unavailable
        ) {
            view.finishActivity()
        }
    }

    override fun onNextFrame(data: ByteArray, width: Int, height: Int, rotation: Int) {
        val outerPreviewLimitsFrame = cameraWrapper.outerPreviewLimitsFrame
        val innerPreviewLimitsFrame = cameraWrapper.innerPreviewLimitsFrame

        // Frames that arrive before the wrapper has both preview limits are dropped and never
        // reach the flow.
        if (innerPreviewLimitsFrame != null && outerPreviewLimitsFrame != null) {

            val captureWidth = view.cameraViewMetrics.width.toInt()
            val captureHeight = view.cameraViewMetrics.height.toInt()

            val cameraFrame = DocumentDetectionFrame(
                imageData = data,
                frameWidth = width,
                frameHeight = height,
                captureWidth = captureWidth,
                captureHeight = captureHeight,
                outerFrame = outerPreviewLimitsFrame,
                innerFrame = innerPreviewLimitsFrame,
                screenRotation = rotation
            )

            currentFlow.processCameraFrame(cameraFrame)
        }
    }

    fun setMeasuredFrameRectangles(overlayMetrics: OverlayMetrics) {
        this.overlayMetrics = overlayMetrics
        cameraWrapper.setPreviewLimits(overlayMetrics.visibleCaptureRect, overlayMetrics.realCaptureRect)

        if (cameraPreviewAvailable) {
            cameraWrapper.configureCamera(overlayMetrics.bigHorizontalWeight, overlayMetrics.verticalWeight)
        }
    }

    /**
     * The requirement is switched first, while the preview flag is still true, so the camera
     * really stops; clearing the flag first would make updateCameraState return early. Nothing
     * stops if the requirement is already None.
     */
    fun stopCamera() {
        updateCameraRequirement(CameraRequirements.None())
        cameraPreviewAvailable = false
    }

    /**
     * Unlike stopCamera(), this stops and releases the camera directly, skipping the equality and
     * preview checks, and leaves cameraRequirement unchanged.
     */
    fun stop() {
        stopCamera(CameraRequirements.None())
        rxDispose(storageThresholdDisposable)
    }

    fun onVideoCaptured(success: Boolean, path: String?) {
        rxDispose(storageThresholdDisposable)
        // The flow is notified whatever the outcome of the capture.
        currentFlow.onVideoCaptured()
    }

    fun onPictureCaptured(jpegData: ByteArray, viewWidth: Int, viewHeight: Int) {
        val outerPreviewLimits = cameraWrapper.outerPreviewLimits
        // Without outer limits, no crop is made and the full JPEG is saved instead.
        val croppedImage = if (outerPreviewLimits == null) {
            null
        } else {
            // The crop rectangle is the outer limits shifted by the view offsets and divided by
            // the zoom; a width of 800 at zoom 2 gives 400, and a left of 100 with offset 20 gives
            // 60.
            val zoomValue = cameraWrapper.getZoomFactor(viewHeight, viewWidth)
            val croppedFrame = Frame(
                (outerPreviewLimits.width() / zoomValue).toInt(),
                (outerPreviewLimits.height() / zoomValue).toInt(),
                ((outerPreviewLimits.left + cameraWrapper.getHorizontalOffset(viewHeight, viewWidth)) / zoomValue).toInt(),
                ((outerPreviewLimits.top + cameraWrapper.getVerticalOffset(viewHeight, viewWidth)) / zoomValue).toInt()
            )
            // The rotation comes from the picture's EXIF orientation, not from the device.
            val screenRotation =
                imageUtils.getExifOrientationDegrees(Exif.exifOrientationIdentifier(jpegData))
            val cameraFrame = DocumentDetectionFrame(
                imageData = jpegData,
                frameHeight = viewHeight,
                frameWidth = viewWidth,
                captureWidth = viewWidth,
                captureHeight = viewHeight,
                screenRotation = screenRotation,
                outerFrame = croppedFrame,
            )
            imageUtils.cropImage(jpegData, cameraFrame).imageContent
        }

        // The file name comes from the flow, so getOutputFilePath resolves to this same path.
        val outFile = File(view.getCapturedFilesDir(), currentFlow.getCaptureFilename())
        try {
            FileOutputStream(outFile.path).apply {
                write(croppedImage ?: jpegData)
                close()
            }
        } catch (e: IOException) {
            // A failed write is logged and any partial file removed; onImageCaptured is not called.
            Timber.e(e, "Failed saving image")
            outFile.delete()
            return
        }
        // This is called only for pictures that were saved.
        currentFlow.onImageCaptured()
    }

    /**
     * Deletes every captured file whose name starts with any of the given prefixes, ignoring case;
     * with no prefixes nothing matches.
     */
    fun cleanUpCaptureSession(vararg filePrefix: String) {
        view.getCapturedFilesDir().listFiles { _, name ->
            filePrefix.find { prefix -> name.startsWith(prefix, ignoreCase = true) } != null
        }.forEach { file -> file.delete() }
    }

    fun getOutputFilePath(): String = File(view.getCapturedFilesDir(), currentFlow.getCaptureFilename())
        .absolutePath

    override fun onUnknownCameraError(exception: UnknownCameraException) {
        val intent = Intent().putExtra("ixsafen_exception_result", exception)
        // Result code -2 carries the exception under the "ixsafen_exception_result" extra.
        view.finishActivityWithResult(-2, intent)
    }

    companion object {
        /**
         * The storage poller checks free space at this interval.
         */
        private const val STORAGE_OBSERVER_TIME_CHECK_INTERVAL_MILLISECONDS = 1000L
        private const val TAKE_ONE_EVENT = 1L
    }
}
