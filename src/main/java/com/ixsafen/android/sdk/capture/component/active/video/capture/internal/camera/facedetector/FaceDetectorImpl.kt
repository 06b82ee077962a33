/*
 * Runs ML Kit face detection on camera Images passed to process and publishes one
 * FaceDetectorResult per image on resultObservable. Images go into a subject, switch to the
 * computation scheduler, and detect turns each one into a Single. An atomic ready flag is cleared
 * when detection starts and set again when a result is emitted or the stream is subscribed. Only
 * the first face is reported, with its box mirrored inside the crop rectangle.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector

import android.graphics.Matrix
import android.graphics.RectF
import android.media.Image

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.CameraRotationUtil
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.SmartSize
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.toRectF
import com.ixsafen.android.sdk.capture.internal.util.IxsafenRectF
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.core.SingleEmitter
import io.reactivex.rxjava3.subjects.PublishSubject

import java.util.concurrent.atomic.AtomicBoolean

@Suppress("TooManyFunctions")
internal class FaceDetectorImpl(
    rotationUtil: CameraRotationUtil,
    schedulersProvider: SchedulersProvider,
) : FaceDetector {

    override val resultObservable: Observable<FaceDetectorResult>

    /**
     * This is read once at construction, so every InputImage uses the same rotation.
     */
    private val rotation = rotationUtil.getRelativeRotation()
    /**
     * Landmarks, contours and classification are off. Only the bounding box and head Y angle are
     * used below.
     */
    private val detector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .apply {
                    setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                    setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
                    setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
                    setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
                }
                .build(),
        )
    }

    /**
     * Images sent before resultObservable has a subscriber are not delivered.
     */
    private val imageSubject: PublishSubject<Image> = PublishSubject.create()

    private val isReadyAtomic = AtomicBoolean(true)
    override val isReady get() = isReadyAtomic.get()

    init {
        // share() makes all subscribers use one upstream, so each image is detected once.
        // flatMapSingle lets detections overlap.
        resultObservable = imageSubject
            .observeOn(schedulersProvider.computation)
            .flatMapSingle { detect(it) }
            .share()
            .doOnDispose { isReadyAtomic.set(false) }
            .doOnSubscribe { isReadyAtomic.set(true) }
    }

    @Synchronized
    private fun detect(image: Image): Single<FaceDetectorResult> {
        // emitOnSuccess sets this back once a result is delivered.
        isReadyAtomic.set(false)
        return Single.create { emitter ->
            val inputImage = InputImage.fromMediaImage(image, rotation)
            val cropRect = image.cropRect.let { SmartSize(it).portrait.toRectF() }

            // A disposed subscriber skips detection. The complete listener closes the image after
            // either success or failure.
            if (!emitter.isDisposed) {
                detector.process(inputImage)
                    .addOnSuccessListener { faceList -> handleOnSuccess(faceList, cropRect, emitter) }
                    .addOnFailureListener { e ->
                        emitOnSuccess(
                            emitter,
                            FaceDetectorResult.Error(
                                e.message.orEmpty(),
                            ),
                        )
                    }
                    .addOnCompleteListener { image.close() }
            } else image.close()
        }
    }

    private fun emitOnSuccess(emitter: SingleEmitter<FaceDetectorResult>, result: FaceDetectorResult) {
        if (!emitter.isDisposed) {
            // The flag is reset only on delivery, so a disposed emitter leaves it cleared.
            emitter.onSuccess(result)
            isReadyAtomic.set(true)
        }
    }

    private fun handleOnSuccess(
        faceList: List<Face>,
        rect: RectF,
        emitter: SingleEmitter<FaceDetectorResult>,
    ) {
        if (!faceList.isEmpty()) {
            // ML Kit's first face supplies both the box and the head angle.
            val boundsRect = RectF(faceList.first().boundingBox)

            val invertedBoundsRect = invertXCoordinate(rect, boundsRect)
            emitOnSuccess(
                emitter,
                with(IxsafenRectF) {
                    FaceDetectorResult.FaceDetected(
                        rect.toIxsafenRectF(),
                        invertedBoundsRect.toIxsafenRectF(),
                        faceList.first().headEulerAngleY,
                    )
                },
            )
        } else {
            emitOnSuccess(emitter, FaceDetectorResult.FaceNotDetected)
        }
    }

    // Mirrors the bounding box horizontally within the width of the input rect
    private fun invertXCoordinate(rect: RectF, boundsRect: RectF) =
        boundsRect.apply {
            val matrix = Matrix()
            // This gives x' = width - x. With a width of 480, a box from 100 to 200 becomes 280 to
            // 380. mapRect keeps left below right and changes boundsRect in place.
            matrix.setScale(-1f, 1f)
            matrix.postTranslate(rect.width(), 0f)
            matrix.mapRect(this)
        }

    override fun process(image: Image) {
        imageSubject.onNext(image)
    }

    override fun close() {
        detector.close()
    }
}
