/*
 * Runs a document liveness capture: a start photo, then a video during which the torch is switched
 * on and off, then an optional end photo, then an upload of the captured files.
 * DocumentLivenessFlowFactory supplies the steps. This class reacts to screen callbacks, step
 * display, camera results and progress ticks, and moves forward with showNext. A lazily created
 * session id links every file name, and initCaptureSession clears it and deletes files with the
 * session prefixes. Three Rx timers drive delayed torch, video stop and step advance; they are
 * disposed on back press and pause so none fires on a later step.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import android.Manifest
import android.content.Intent
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.OnLifecycleEvent
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.common.SdkController
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.ui.camera.TorchMode
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.CaptureFlow
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureCheckFragment
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureInfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.InfoStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ProgressStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.ResultStepActionListener
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessResponse
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessService
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.FileUploadListener
import com.ixsafen.android.sdk.capture.ui.camera.util.IntentHelper
import com.ixsafen.android.sdk.capture.upload.ErrorType
import com.ixsafen.android.sdk.capture.utils.rxDispose
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Passes itself to the factory in several listener roles and to the liveness service, so screen
 * and upload callbacks all come back to this object.
 */
internal class DocumentLivenessFlow(
    captureFlow: CaptureFlow,
    private val dataBundle: CaptureStepDataBundle,
    private val livenessService: DocumentLivenessService,
    onFlowEndAction: (Int?, Intent?) -> Unit
) : BaseFlow(captureFlow, onFlowEndAction),
    CaptureInfoStepActionListener,
    CaptureStepActionListener,
    InfoStepActionListener,
    ResultStepActionListener,
    ProgressStepActionListener,
    FileUploadListener {

    /**
     * Null means no session; getCaptureSessionId fills it with the current epoch milliseconds, so
     * an id of 42 yields IXSAFEN_DL_IMG_1_42.jpg, IXSAFEN_DL_IMG_2_42.jpg and
     * IXSAFEN_DL_VID_42.mp4 until the next initCaptureSession.
     */
    private var captureSessionId: String? = null
    /**
     * Assigned just before each photo or video capture starts, and handed to captureFlow through
     * getCaptureFilename, so it names whichever file is being written.
     */
    private var currentCaptureFilename: String? = null

    /**
     * Kept so that a pending timer can be disposed before it is rescheduled, and on back press or
     * pause.
     */
    private var delayedNextStepDisposable: Disposable? = null
    private var delayedTorchToggleDisposable: Disposable? = null
    private var delayedVideoStopDisposable: Disposable? = null

    private var documentLivenessFlowFactory: DocumentLivenessFlowFactory

    init {
        // Injection runs first, before the service and factory are wired up.
        SdkController.getInstance().getSdkComponent().inject(this)
        livenessService.setFileUploadListener(this)
        // getVideoMediaURI creates the session id here if none exists yet, so the factory's video
        // path matches later file names.
        documentLivenessFlowFactory = DocumentLivenessFlowFactory(
            dataBundle, getVideoMediaURI(), this, this, this, captureFlow, this, this
        )
    }

    override fun onVideoCaptured() {
        // Only the stop-check step reacts, and there the video callback comes from
        // delayedVideoStop. The camera then switches to photo mode with an automatic torch for the
        // end image; passports skip that image and advance.
        if (currentFlowStep.stepTag == "VIDEO_STOP_CHECK_TAG") {
            captureFlow.cameraRequirements = CameraRequirements.ImageCapture(AUTO)
            if (shouldCaptureEndImage()) {
                captureEndImage()
            } else {
                showNext()
            }
        }
    }

    override fun onCaptureStepAction(screenTag: String) {
        when (screenTag) {
            "VIDEO_CAPTURE_START_SCREEN" -> {
                // Takes the first photo; onImageCaptured then starts the video recording.
                captureStartImage()
            }
            "VIDEO_CAPTURE_BACK_SCREEN_TAG" -> {
                toggleTorch(OFF)
                showNext()
            }
        }
    }

    override fun onInfoStepAction(screenTag: String) {
        showNext()
    }

    override fun onInfoStepDiscardAction(screenTag: String) {
        showNext()
    }

    override fun onInfoStepConfirmAction(screenTag: String) {
        captureFlow.showLoadingProgress()
        // Uploads everything in the capture directory under the current session id; the loading
        // indicator stays until a FileUploadListener callback hides it.
        livenessService.uploadDocLivenessFiles(captureFlow.getCapturedFilesDir(), getCaptureSessionId(), dataBundle.documentType)
    }

    override fun onInfoStepToolbarTitle(@StringRes toolbarTitleRes: Int) {
        captureFlow.setToolbarConfig(ToolbarConfig(toolbarTitleRes))
    }

    override fun onProgressUpdate(tillMillis: Int, screenTag: String) {
        // Ticks are matched exactly, so only the 1000 ms tick turns the torch on and only the 5000
        // ms tick turns it off; every other tick on any step is ignored.
        if (currentFlowStep.stepTag == "VIDEO_ONE_SIDED_DOC_PROGRESS_TAG") {
            when (tillMillis) {
                1000 -> backgroundTorchToggle(ON)
                5000 -> backgroundTorchToggle(OFF)
            }
        }
    }

    override fun onProgressStepTimerEnd(screenTag: String) {
        showNext()
    }

    override fun onResultStepConfirmAction(screenTag: String) {
        captureFlow.showLoadingProgress()
        // Same upload as the info-screen confirm path.
        livenessService.uploadDocLivenessFiles(captureFlow.getCapturedFilesDir(), getCaptureSessionId(), dataBundle.documentType)
    }

    override fun onResultStepDiscardAction(screenTag: String) {
        // Restarts from the first step; if that step is tagged FLOW_INFO_SCREEN_TAG, onStepDisplay
        // also starts a new session.
        setCurrentStepIndex(0)
        showStep(currentFlowStep)
    }

    override fun onMetaDataEnriched(captureStepDataBundle: CaptureStepDataBundle) {
        // need to re-create flow factory when we have meta-data enriched data-bundle
        documentLivenessFlowFactory =
            DocumentLivenessFlowFactory(
                captureStepDataBundle, getVideoMediaURI(), this, this, this, captureFlow, this, this
            )
    }

    override fun start() {
        setCurrentStepIndex(0)
        showStep(currentFlowStep)
    }

    override fun getFlowSteps(): List<FlowStep> = documentLivenessFlowFactory.getFlowSteps()

    /**
     * Tags of the steps that back navigation stops at.
     */
    override fun getBackStopStepTags(): ArrayList<String> = arrayListOf("FLOW_INFO_SCREEN_TAG", "VIDEO_CAPTURED_CONFIRMATION_TAG")

    override fun onStepDisplay(flowStep: FlowStep) {
        when (flowStep.stepTag) {
            "FLOW_INFO_SCREEN_TAG" -> {
                // Stops any recording left over, then clears the session id and deletes earlier
                // files. updateRecordedVideoUri then creates a new id and points the factory at
                // the new video path.
                captureFlow.stopVideoCapture()
                // flow is re-starting, new session should be created.
                initCaptureSession()
                updateRecordedVideoUri()
            }
            "VIDEO_STARTED_CHECK" -> {
                // The torch goes on 2 s into the step and the flow advances at 3 s, so the torch
                // is lit for 1 s before the next step.
                delayedTorchOn(2_000L)
                showDelayedNext(3_000L)
            }
            "VIDEO_STOP_CHECK_TAG" -> delayedVideoStop(2_000L)
        }
    }

    override fun showFirst() {
        captureFlow.cameraRequirements = CameraRequirements.None()
        super.showFirst()
    }

    /**
     * Without a filename, shows an error that finishes the activity when dismissed, and returns an
     * empty string.
     */
    override fun getCaptureFilename(): String =
        currentCaptureFilename ?: run {
            captureFlow.showMessage(
                R.string.ixsafen_generic_error_title,
                R.string.ixsafen_video_confirmation_error_media_player
            ) { captureFlow.finishActivity() }
            ""
        }

    override fun getRequiredPermissions(): List<String> = listOf(Manifest.permission.CAMERA)

    override fun onImageCaptured() {
        // After the start photo the video is named with the same session id, and recording begins
        // before advancing.
        if (currentFlowStep.stepTag == "VIDEO_CAPTURE_START_SCREEN") {
            currentCaptureFilename = getVideoName()
            captureFlow.startVideoCapture()
            showNext()
            return
        }
        if (currentFlowStep.stepTag == "VIDEO_STOP_CHECK_TAG") {
            // After the end photo the user feels a vibration before the flow advances.
            if (getCurrentFlowStep() is CaptureCheckFragment) {
                (getCurrentFlowStep() as CaptureCheckFragment).vibrate()
            }
            showNext()
        }
    }

    override fun onFilesUploaded(documentResponse: DocumentLivenessResponse) {
        captureFlow.hideLoadingProgress()
        // Ends the flow with the server response converted into an intent.
        completeFlow(IntentHelper.toIntent(documentResponse))
    }

    override fun onFilesNotFound() {
        captureFlow.hideLoadingProgress()
        captureFlow.showFilesNotFoundErrorDialog()
    }

    override fun onFileUploadFailed(errorType: ErrorType) {
        captureFlow.hideLoadingProgress()
        captureFlow.showFileUploadErrorDialog(errorType)
    }

    override fun onBackPressed() {
        // Pending timers are cancelled first, so none can toggle the torch or advance from the
        // step being left.
        rxDispose(delayedNextStepDisposable, delayedVideoStopDisposable, delayedTorchToggleDisposable)
        super.onBackPressed()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // The timers are disposed here, so a step that depended on them cannot finish on its own
        // after the pause.
        rxDispose(delayedNextStepDisposable, delayedTorchToggleDisposable, delayedVideoStopDisposable)
        // no torch should be left on after screen gets paused
        captureFlow.cameraRequirements = CameraRequirements.None()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Turns the camera off, stops recording, and deletes this session's files.
        captureFlow.cameraRequirements = CameraRequirements.None()
        captureFlow.stopVideoCapture()
        initCaptureSession()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Restores the current step's camera setup. Any step other than the three listed restarts
        // through showFirst, because its timers were lost in onPause.
        captureFlow.cameraRequirements = currentFlowStep.cameraRequirements
        if (!listOf("FLOW_INFO_SCREEN_TAG", "VIDEO_CAPTURED_CONFIRMATION_TAG", "VIDEO_PREVIEW_TAG").contains(currentFlowStep.stepTag)) {
            showFirst()
        }
    }

    /**
     * toggles the torch of the current video capture step from a Single
     */
    private fun backgroundTorchToggle(torchMode: TorchMode) {
        // No subscribeOn is set, so the callable runs on the thread that calls this method, and
        // the result is not kept for disposal.
        Single.fromCallable { toggleTorch(torchMode) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    private fun captureEndImage() {
        currentCaptureFilename = getImageEndName()
        captureFlow.captureImage()
    }

    private fun captureStartImage() {
        currentCaptureFilename = getImageStartName()
        captureFlow.captureImage()
    }

    /**
     * delayedTorchOn is to be executed on the video capture steps
     * and executed after given delayInMillis amount of time
     */
    private fun delayedTorchOn(delayInMillis: Long) {
        // On steps without video requirements nothing is scheduled, and a timer that is still
        // pending is left as it is.
        if (currentFlowStep.cameraRequirements is CameraRequirements.VideoCapture) {
            rxDispose(delayedTorchToggleDisposable)
            delayedTorchToggleDisposable = Observable.timer(delayInMillis, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    toggleTorch(ON)
                    // once torch is on let user know by vibrating
                    if (getCurrentFlowStep() is CaptureCheckFragment) {
                        (getCurrentFlowStep() as CaptureCheckFragment).vibrate()
                    }
                }
        }
    }

    /**
     * delayedVideoStop is to be executed on VIDEO_STOP_CHECK_TAG step
     * and stops the video capture after given delayInMillis amount of time
     */
    private fun delayedVideoStop(delayInMillis: Long) {
        rxDispose(delayedVideoStopDisposable)
        delayedVideoStopDisposable = Observable.timer(delayInMillis, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Stopping the recording leads to onVideoCaptured, which continues the flow.
                captureFlow.stopVideoCapture()
            }
    }

    private fun getCaptureSessionId(): String {
        if (captureSessionId == null) {
            // Created on first use, so every name built until the next reset shares one value.
            captureSessionId = Date().time.toString()
        }
        return captureSessionId!!
    }

    private fun getImageEndName(): String =
        "IXSAFEN_DL_IMG_2_${getCaptureSessionId()}.jpg"

    private fun getImageStartName(): String =
        "IXSAFEN_DL_IMG_1_${getCaptureSessionId()}.jpg"

    private fun getVideoMediaURI() =
        File(captureFlow.getCapturedFilesDir(), getVideoName()).toURI().path

    private fun getVideoName(): String =
        "IXSAFEN_DL_VID_${getCaptureSessionId()}.mp4"

    private fun initCaptureSession() {
        captureSessionId = null
        captureFlow.cleanUpCaptureSession(
            "IXSAFEN_DL_IMG_1_",
            "IXSAFEN_DL_IMG_2_",
            "IXSAFEN_DL_VID_"
        )
    }

    /**
     * Every document type except a passport gets an end photo.
     */
    private fun shouldCaptureEndImage(): Boolean = DocumentType.PASSPORT != dataBundle.documentType

    private fun showDelayedNext(delayInMillis: Long) {
        rxDispose(delayedNextStepDisposable)
        delayedNextStepDisposable = Observable.timer(delayInMillis, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                showNext()
            }
    }

    /**
     * On a non-video step the cast throws; the exception is caught and printed, so the torch
     * request is ignored.
     */
    private fun toggleTorch(torchMode: TorchMode) {
        try {
            (currentFlowStep.cameraRequirements as CameraRequirements.VideoCapture).apply {
                // The step's own requirement object is changed and then reassigned, so the step
                // keeps the new torch mode.
                this.torchMode = torchMode
                captureFlow.cameraRequirements = this
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun updateRecordedVideoUri() {
        // Keeps the factory's video path in step with the session id that was just reset.
        documentLivenessFlowFactory.recordedVideoURI = getVideoMediaURI()
    }

    private companion object {
        private val ON = com.ixsafen.android.sdk.capture.ui.camera.TorchMode.ON
        private val OFF = com.ixsafen.android.sdk.capture.ui.camera.TorchMode.OFF
        private val AUTO = com.ixsafen.android.sdk.capture.ui.camera.TorchMode.AUTO
    }
}
