/*
 * Drives DocumentLivenessFlow by calling its step callbacks in the order a user and the camera
 * would. It checks the screens shown, the camera calls made, the files uploaded and how the flow
 * ends. RecordingCaptureFlow collects step tags and camera calls. The api object records uploaded
 * file names and answers with a fixed response, and each test's ends list collects the result code
 * and intent. Timed steps run on a TestScheduler installed as the computation scheduler, so time
 * passes only through advanceTimeBy. Main-thread, io and ui work run inline on the trampoline, and
 * captured files sit in a temporary directory that is removed after each test.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.network.IxsafenApiService
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.OverlayMetrics
import com.ixsafen.android.sdk.capture.ui.camera.TorchMode
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.CaptureFlow
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.FlowFragment
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessResponse
import com.ixsafen.android.sdk.capture.ui.camera.document.liveness.DocumentLivenessService
import com.ixsafen.android.sdk.capture.ui.camera.util.IntentHelper
import com.ixsafen.android.sdk.capture.upload.ErrorType
import io.reactivex.rxjava3.android.plugins.RxAndroidPlugins
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.schedulers.TestScheduler
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentLivenessFlowTest {

    /**
     * The computation scheduler handler returns this scheduler, so flow timers fire only when a
     * test advances it.
     */
    private val timers = TestScheduler()
    /**
     * Each test instance gets a fresh temporary directory. getCapturedFilesDir hands it to the
     * flow, and resetSchedulers deletes it.
     */
    private val filesDir: File = Files.createTempDirectory("capture").toFile()

    /** Records what the flow asks of its screen; the camera calls only count. */
    private inner class RecordingCaptureFlow : CaptureFlow, LifecycleOwner {
        val shownTags = mutableListOf<String>()
        val calls = mutableListOf<String>()
        // The flow writes its camera needs into this property, and the card test reads the torch
        // mode back from it.
        override var cameraRequirements: CameraRequirements = CameraRequirements.None()
        // One registry serves as both this owner's lifecycle and its activityLifecycle.
        private val registry = LifecycleRegistry(this)
        override fun getLifecycle(): Lifecycle = registry
        override val activityLifecycle: Lifecycle get() = registry
        override val cameraViewMetrics = android.util.SizeF(0f, 0f)
        override fun finishActivityWithResult(resultCode: Int, intent: android.content.Intent?) = Unit
        override fun onStorageThresholdReached() = Unit
        // Only the step tag is kept and the fragment is dropped, so shownTags is the exact order
        // of screens the flow asked for.
        override fun showFlowStep(flowStep: FlowStep, fragment: FlowFragment) {
            shownTags += flowStep.stepTag
        }
        override fun requestForPermissions(permissions: List<String>) = Unit
        // writeCapture puts files in this directory for the flow to find.
        // confirmingWithoutCapturedFilesReportsThem relies on it staying empty.
        override fun getCapturedFilesDir(): File = filesDir
        override fun cleanUpCaptureSession(vararg filePrefix: String) {
            calls += "cleanUp"
        }
        override fun setToolbarConfig(toolbarConfig: ToolbarConfig) = Unit
        override fun showLoadingProgress() = Unit
        override fun hideLoadingProgress() = Unit
        override fun captureImage() {
            calls += "captureImage"
        }
        override fun startVideoCapture() {
            calls += "startVideo"
        }
        override fun stopVideoCapture() {
            calls += "stopVideo"
        }
        override fun showMessage(titleRes: Int, messageRes: Int, onDismiss: () -> Unit) = Unit
        override fun showFilesNotFoundErrorDialog() {
            calls += "filesNotFound"
        }
        override fun showFileUploadErrorDialog(errorType: ErrorType) = Unit
        override fun finishActivity() = Unit
        override fun onOverlayMetrics(overlayMetrics: OverlayMetrics) = Unit
    }

    /**
     * io and ui are both the trampoline, so the DocumentLivenessService upload and its result
     * complete inside the confirming call.
     */
    private val immediate = object : SchedulersProvider() {
        override val io: Scheduler get() = Schedulers.trampoline()
        override val ui: Scheduler get() = Schedulers.trampoline()
    }

    private val uploaded = mutableListOf<String>()
    /**
     * Records every file name handed in, in order. It answers at once with a response whose id is
     * "upload-1" and whose list repeats those names.
     */
    private val api = object : IxsafenApiService {
        override fun uploadDocumentLiveness(files: List<File>, documentType: DocumentType?): Single<DocumentLivenessResponse> {
            uploaded += files.map { it.name }
            return Single.just(DocumentLivenessResponse("upload-1", files.map { it.name }))
        }
    }

    @Before
    fun useTestSchedulers() {
        // Runs before each test so that every computation-scheduler timer lands on timers and
        // main-thread work runs inline.
        RxJavaPlugins.setComputationSchedulerHandler { timers }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetSchedulers() {
        // Resets both plugin hooks so the test schedulers do not carry into other tests, then
        // removes the captured files.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
        filesDir.deleteRecursively()
    }

    /**
     * The trailing lambda receives the code and intent the flow ends with. Each end adds one pair,
     * so a flow that ends once leaves exactly one entry.
     */
    private fun flowFor(type: DocumentType, captureFlow: RecordingCaptureFlow, ends: MutableList<Pair<Int?, Intent?>>) =
        DocumentLivenessFlow(
            captureFlow,
            CaptureStepDataBundle(CaptureType.DOCUMENT, documentType = type),
            DocumentLivenessService(api, immediate)
        ) { code, intent -> ends += code to intent }

    /** The picture or video the flow names next, written as the camera would. */
    private fun writeCapture(flow: DocumentLivenessFlow) {
        // The name is read at the moment of the call, so each writeCapture must follow the step
        // that chose that name. The card test is ordered this way.
        File(filesDir, flow.getCaptureFilename()).writeText("media")
    }

    @Test
    fun cardFlowRecordsBothSidesThenUploadsTheSession() {
        val screen = RecordingCaptureFlow()
        val ends = mutableListOf<Pair<Int?, Intent?>>()
        val flow = flowFor(DocumentType.DRIVING_LICENCE, screen, ends)

        // For a driving licence, start shows the info screen and its action opens the start
        // screen. The start action then leads to the first image, whose file is written before
        // onImageCaptured reports it.
        flow.start()
        flow.onInfoStepAction("FLOW_INFO_SCREEN_TAG")
        flow.onCaptureStepAction("VIDEO_CAPTURE_START_SCREEN")
        writeCapture(flow)
        flow.onImageCaptured()
        // Recording has started under the video's name.
        writeCapture(flow)
        // The started check lights the torch at 2 s and moves on at 3 s.
        timers.advanceTimeBy(2, TimeUnit.SECONDS)
        assertEquals("VIDEO_STARTED_CHECK", screen.shownTags.last())
        assertEquals(TorchMode.ON, screen.cameraRequirements.torchMode)
        // The third second ends the started check, after which the back side is opened through its
        // capture action like any button.
        timers.advanceTimeBy(1, TimeUnit.SECONDS)
        flow.onCaptureStepAction("VIDEO_CAPTURE_BACK_SCREEN_TAG")
        timers.advanceTimeBy(2, TimeUnit.SECONDS)
        // Once the video is reported, the next name is the end image's. Its file is written before
        // onImageCaptured.
        flow.onVideoCaptured()
        writeCapture(flow)
        flow.onImageCaptured()
        // On the confirmation screen, the discard action is what leads to the preview. Confirming
        // the preview uploads the files and ends the flow.
        flow.onInfoStepDiscardAction("VIDEO_CAPTURED_CONFIRMATION_TAG")
        flow.onResultStepConfirmAction("VIDEO_PREVIEW_TAG")

        assertEquals(
            listOf(
                "FLOW_INFO_SCREEN_TAG", "VIDEO_CAPTURE_START_SCREEN", "VIDEO_STARTED_CHECK",
                "VIDEO_CAPTURE_BACK_SCREEN_TAG", "VIDEO_STOP_CHECK_TAG", "VIDEO_CAPTURED_CONFIRMATION_TAG",
                "VIDEO_PREVIEW_TAG"
            ),
            screen.shownTags
        )
        // The flow stops any recording and cleans up the session once before the first image. It
        // then takes that image, records, stops, and takes the end image.
        assertEquals(
            listOf("stopVideo", "cleanUp", "captureImage", "startVideo", "stopVideo", "captureImage"),
            screen.calls
        )
        // Three files go up in the order first image, second image, then video, as their name
        // prefixes show.
        assertEquals(3, uploaded.size)
        assertTrue(uploaded[0].startsWith("IXSAFEN_DL_IMG_1_"))
        assertTrue(uploaded[1].startsWith("IXSAFEN_DL_IMG_2_"))
        assertTrue(uploaded[2].startsWith("IXSAFEN_DL_VID_"))
        // The flow ends exactly once, with RESULT_OK. Its intent carries the service response
        // under EXTRA_DOCUMENT_LIVENESS_RESULT, whose id is the "upload-1" the api returned.
        assertEquals(Activity.RESULT_OK, ends.single().first)
        assertEquals(
            "upload-1",
            (ends.single().second!!.getSerializableExtra(IntentHelper.EXTRA_DOCUMENT_LIVENESS_RESULT) as DocumentLivenessResponse).id
        )
    }

    @Test
    fun passportTakesNoEndImageAndTimesItsSingleSide() {
        val screen = RecordingCaptureFlow()
        val flow = flowFor(DocumentType.PASSPORT, screen, mutableListOf())

        // A passport has no back side: after the first image, a one-sided progress step is shown.
        // The two calls after its timer end add the stop check and the confirmation screen. No
        // file is written, because nothing here confirms or uploads.
        flow.start()
        flow.onInfoStepAction("FLOW_INFO_SCREEN_TAG")
        flow.onCaptureStepAction("VIDEO_CAPTURE_START_SCREEN")
        flow.onImageCaptured()
        flow.onProgressStepTimerEnd("VIDEO_ONE_SIDED_DOC_PROGRESS_TAG")
        flow.onVideoCaptured()

        assertEquals(
            listOf(
                "FLOW_INFO_SCREEN_TAG", "VIDEO_CAPTURE_START_SCREEN", "VIDEO_ONE_SIDED_DOC_PROGRESS_TAG",
                "VIDEO_STOP_CHECK_TAG", "VIDEO_CAPTURED_CONFIRMATION_TAG"
            ),
            screen.shownTags
        )
        // Only the opening image is taken, so no end image follows the video.
        assertEquals(1, screen.calls.count { it == "captureImage" })
    }

    @Test
    fun backStopsAtTheInfoScreenAndCancelsFromIt() {
        val screen = RecordingCaptureFlow()
        val ends = mutableListOf<Pair<Int?, Intent?>>()
        val flow = flowFor(DocumentType.NATIONAL_IDENTITY_CARD, screen, ends)

        flow.start()
        flow.onInfoStepAction("FLOW_INFO_SCREEN_TAG")
        // Back from the start screen shows the info screen again. A second back, from the info
        // screen, ends the flow with RESULT_CANCELED as its only recorded end.
        flow.onBackPressed()
        assertEquals("FLOW_INFO_SCREEN_TAG", screen.shownTags.last())
        flow.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, ends.single().first)
    }

    @Test
    fun confirmingWithoutCapturedFilesReportsThem() {
        val screen = RecordingCaptureFlow()
        val flow = flowFor(DocumentType.PASSPORT, screen, mutableListOf())

        flow.start()
        // Confirming straight after start, with filesDir still empty, makes the flow show the
        // files-not-found dialog and upload nothing.
        flow.onInfoStepConfirmAction("VIDEO_CAPTURED_CONFIRMATION_TAG")

        assertEquals("filesNotFound", screen.calls.last())
        assertTrue(uploaded.isEmpty())
    }
}
