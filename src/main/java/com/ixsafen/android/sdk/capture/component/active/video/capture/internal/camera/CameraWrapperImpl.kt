/*
 * Opens the first front-facing camera and keeps at most one device and one capture session. start
 * opens the camera, creates a session over the given surfaces and sets a repeating record request
 * that targets all of them, completing only once that request is set. All camera callbacks run on
 * the main looper. close closes the session before the device and clears both, so a later start
 * opens the camera again.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import io.reactivex.rxjava3.core.Completable

/**
 * The front camera through camera2: one session whose repeating request draws into the preview,
 * the face detector's reader and the recorder.
 */
internal class CameraWrapperImpl(context: Context) : CameraWrapper {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null

    /** The camera's callbacks come on the main thread. */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Found on first use; throws IllegalStateException when no camera reports LENS_FACING_FRONT,
     * which then comes out of the first read of cameraCharacteristics or out of start.
     */
    private val cameraId: String by lazy {
        cameraManager.cameraIdList.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        } ?: throw IllegalStateException("No front camera")
    }

    override val cameraCharacteristics: CameraCharacteristics by lazy {
        cameraManager.getCameraCharacteristics(cameraId)
    }

    /**
     * The camera permission is not checked here; the caller must hold it before subscribing.
     */
    @SuppressLint("MissingPermission")
    override fun start(surfaces: List<Surface>): Completable = Completable.create { emitter ->
        cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                @Suppress("DEPRECATION")
                device.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(captureSession: CameraCaptureSession) {
                        session = captureSession
                        // TEMPLATE_RECORD with every surface as a target, so preview, detector and
                        // recorder frames all come from one request.
                        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                            .apply { surfaces.forEach { addTarget(it) } }
                            .build()
                        captureSession.setRepeatingRequest(request, null, null)
                        emitter.onComplete()
                    }

                    override fun onConfigureFailed(captureSession: CameraCaptureSession) {
                        emitter.tryOnError(IllegalStateException("The camera session could not be set up"))
                    }
                }, handler)
            }

            // tryOnError, not onError: once the emitter has completed or failed, a later
            // disconnect or error is dropped instead of reaching RxJava's global error handler.
            override fun onDisconnected(device: CameraDevice) {
                close()
                emitter.tryOnError(IllegalStateException("Camera disconnected"))
            }

            override fun onError(device: CameraDevice, error: Int) {
                close()
                emitter.tryOnError(IllegalStateException("Camera error $error"))
            }
        }, handler)
    }

    /**
     * Calling it again does nothing, as both fields are already null.
     */
    override fun close() {
        session?.close()
        session = null
        camera?.close()
        camera = null
    }
}
