/*
 * Drives the face video capture as a state machine on the UI thread. start subscribes to the face
 * detector and starts the camera. Each detector result is mapped into preview pixels and then
 * either judged against the oval while positioning or read for yaw while recording. The alignment
 * timer links the two phases: an aligned face starts it, any other alignment cancels it, and when
 * it finishes it starts the recording. The head-turn model decides when recording stops, and the
 * stopped file or any camera error becomes the final state; onCleared releases the timer, camera
 * and detector.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture

import android.graphics.RectF
import android.view.Surface
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.IxsafenCameraController
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector.FaceDetector
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector.FaceDetectorResult
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.view.OvalRect
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.FaceAlignment
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.HeadTurnGuidanceViewModel
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.ToFaceAlignmentMapper
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.ToPreviewCoordinatesTransformer
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.IxsafenAnalytics
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.AnalyticsEvent
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.domain.Event
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.internal.util.logging.Timber
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.io.File

/**
 * The active video capture: the face detector's results on the camera's frames tell the member
 * where to put the face; a face that stays in the oval for ALIGNMENT_MILLIS starts the recording,
 * which guides a head turn to each side and ends once both are done.
 */
internal class ActiveVideoCaptureViewModelImpl(
    private val ovalRect: OvalRect,
    private val faceDetector: FaceDetector,
    private val cameraController: IxsafenCameraController,
    private val faceAlignmentTimer: AvcTimer,
    private val headTurnGuidanceViewModel: HeadTurnGuidanceViewModel,
    private val toPreviewCoordinatesTransformer: ToPreviewCoordinatesTransformer,
    private val toFaceAlignmentMapper: ToFaceAlignmentMapper,
    private val toFaceAlignmentFeedbackMapper: ToFaceAlignmentFeedbackMapper,
    private val analytics: IxsafenAnalytics,
    private val schedulersProvider: SchedulersProvider
) : ViewModel() {

    /**
     * What the capture screen shows.
     */
    sealed class ViewState {
        /** Before the recording: where the face is. */
        data class Positioning(@StringRes val feedback: Int) : ViewState()

        /** While recording: the head turn to do. */
        data class Recording(@StringRes val instruction: Int) : ViewState()

        /** The recorded video. */
        data class Recorded(val video: File) : ViewState()

        /**
         * Ends the step; the message is empty when the throwable carried none.
         */
        data class Error(val message: String) : ViewState()
    }

    /**
     * Starts in Positioning with the no-face hint, so the first subscriber has text before any
     * frame arrives.
     */
    private val state = BehaviorSubject.createDefault<ViewState>(ViewState.Positioning(R.string.ixsafen_avc_feedback_no_face))
    private val disposables = CompositeDisposable()
    /**
     * The size that face bounds are mapped into; zero until start sets it.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    private var previewSurface: Surface? = null
    /**
     * Picks the phase in onFaceDetectorResult; it is true from startRecording until both head
     * turns are seen.
     */
    private var recording = false

    /**
     * distinctUntilChanged drops repeats, such as the same off-centre hint sent on every frame.
     */
    val viewState: Observable<ViewState> = state.distinctUntilChanged()

    /**
     * Starts the camera into the preview's surface, of the size given, with the oval where the
     * face belongs; the recording goes into videoFile. A second call with the same surface does
     * nothing; a new view's surface takes the preview over, and the capture goes on.
     */
    fun start(previewSurface: Surface, previewWidth: Int, previewHeight: Int, oval: RectF, videoFile: File) {
        // The surface's identity decides the case. The same surface means a repeated call. A
        // different surface after a first start only swaps the preview target.
        if (previewSurface == this.previewSurface) return
        val started = this.previewSurface != null
        this.previewSurface = previewSurface
        this.previewWidth = previewWidth
        this.previewHeight = previewHeight
        ovalRect.rect = oval
        // The detector and camera subscriptions are already live, so only the preview target
        // changes, and this call's videoFile is not used.
        if (started) {
            disposables.add(
                cameraController.setPreviewSurface(previewSurface)
                    .observeOn(schedulersProvider.ui)
                    .subscribe({}, ::onError)
            )
            return
        }
        // Results are observed on ui, so every state change and timer call below happens on one
        // thread.
        disposables.add(
            faceDetector.resultObservable
                .observeOn(schedulersProvider.ui)
                .subscribe(::onFaceDetectorResult)
        )
        // A successful camera start is tracked as FACE_VIDEO_CAPTURE, and a failed one goes to
        // onError.
        disposables.add(
            cameraController.start(previewSurface, videoFile)
                .observeOn(schedulersProvider.ui)
                .subscribe({ analytics.track(AnalyticsEvent(Event.FACE_VIDEO_CAPTURE, emptyMap())) }, ::onError)
        )
    }

    private fun onFaceDetectorResult(result: FaceDetectorResult) {
        // Once a video is recorded, further frames are ignored; an Error state does not stop frame
        // handling.
        if (state.value is ViewState.Recorded) return
        when (result) {
            is FaceDetectorResult.FaceDetected -> {
                val face = toPreviewCoordinatesTransformer.transform(result.frameRect, result.faceRect, previewWidth, previewHeight)
                // Bounds are mapped even while recording, though only the yaw is used then.
                if (recording) onHeadTurn(result.yawAngle) else onPosition(toFaceAlignmentMapper.map(face, ovalRect.rect))
            }
            // A lost face during recording is ignored, so the recording goes on until both turns
            // are seen.
            FaceDetectorResult.FaceNotDetected -> if (!recording) onPosition(FaceAlignment.NO_FACE)
            is FaceDetectorResult.Error -> Timber.d("Face detection failed: ${result.message}")
        }
    }

    private fun onPosition(alignment: FaceAlignment) {
        state.onNext(ViewState.Positioning(toFaceAlignmentFeedbackMapper.map(alignment)))
        // Any frame that is not aligned cancels the timer, and aligned frames don't restart a
        // running one. So the face must stay aligned on every frame for the whole delay. For
        // example, aligned at 0 ms, off-centre at 600 ms and aligned again at 700 ms needs a new
        // full second from 700 ms.
        if (alignment != FaceAlignment.ALIGNED) {
            faceAlignmentTimer.cancel()
        } else if (!faceAlignmentTimer.isRunning) {
            faceAlignmentTimer.start(ALIGNMENT_MILLIS, ::startRecording)
        }
    }

    private fun startRecording() {
        // The recording starts before the flag flips, so the next frame is read for yaw. The reset
        // makes every recording ask for the left turn first.
        cameraController.startRecording()
        recording = true
        headTurnGuidanceViewModel.reset()
        state.onNext(ViewState.Recording(R.string.ixsafen_avc_turn_left))
    }

    private fun onHeadTurn(yaw: Float) {
        // onYaw is true only after a right turn follows the left one. stopRecording returning null
        // becomes an Error state instead of Recorded.
        if (headTurnGuidanceViewModel.onYaw(yaw)) {
            recording = false
            val video = cameraController.stopRecording()
            state.onNext(if (video != null) ViewState.Recorded(video) else ViewState.Error("No video was recorded"))
        } else if (headTurnGuidanceViewModel.nextSide == HeadTurnGuidanceViewModel.Side.RIGHT) {
            // Sent on every frame after the left turn; distinctUntilChanged lets only the first
            // through.
            state.onNext(ViewState.Recording(R.string.ixsafen_avc_turn_right))
        }
    }

    private fun onError(throwable: Throwable) {
        // Every camera failure, whether at start or on a preview swap, is tracked and ends the
        // step with its message.
        analytics.track(AnalyticsEvent(Event.FACE_VIDEO_CAPTURE_ERROR, emptyMap()))
        state.onNext(ViewState.Error(throwable.message.orEmpty()))
    }

    override fun onCleared() {
        // Disposing first keeps late results and errors from reaching the state while the camera
        // and detector close.
        disposables.clear()
        faceAlignmentTimer.cancel()
        cameraController.close()
        faceDetector.close()
    }

    private companion object {
        /**
         * One second of a continuously aligned face before recording starts.
         */
        const val ALIGNMENT_MILLIS = 1000L
    }
}
