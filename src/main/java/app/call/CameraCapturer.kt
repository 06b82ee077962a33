/*
 * Feeds Android camera2 frames into an OpenTok video capturer, choosing, opening and switching
 * cameras by id. On construction it picks a front-facing camera, or else the first listed one, and
 * opens it on a dedicated handler thread. It sizes a YUV ImageReader close to 1280x720 and starts
 * a repeating request on a capture session whose only output is that reader. Each frame's three
 * planes go to provideBufferFramePlanar with a rotation built from the sensor orientation and a
 * display rotation that is re-read periodically. The open, session and request steps are chained
 * through callbacks, and sessionStopper and cameraCloser hold the teardown that releaseCamera
 * runs, session first.
 */
package app.call

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Range
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.WindowManager
import com.opentok.android.BaseVideoCapturer
import java.util.Collections
import java.util.Objects
import kotlin.math.abs
import logging3.Logger

@Suppress("TooManyFunctions")
class CameraCapturer(
    context: Context,
    private val logger: Logger?
) : BaseVideoCapturer(), BaseVideoCapturer.CaptureSwitch {
    /**
     * Resolved once from the constructor context; every camera lookup, characteristics query and
     * open goes through it.
     */
    private val cameraManager: CameraManager =
        context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * Started at once so its looper exists when cameraHandler is built on the next field; device
     * and session callbacks, image delivery and the rotation refresh all run on this thread.
     */
    private val cameraThread = HandlerThread("com.example.rtcclient.session.tokbox.VideoCapturer-Camera-Thread")
        .apply {
            start()
        }
    /**
     * Passed to openCamera, createCaptureSession, setRepeatingRequest and the reader listener, so
     * their callbacks arrive on the camera thread rather than on the caller's.
     */
    private val cameraHandler = Handler(cameraThread.looper)

    /**
     * Set true only in startRepeating after a session is configured; cleared by the session
     * stopper and by the disconnect and error callbacks.
     */
    private var captureStarted: Boolean = false
    /**
     * Null until startPreview creates the reader; getCaptureSettings reports 0x0 while it is null.
     */
    private var previewSize: Size? = null
    /**
     * Display rotation in degrees, overwritten every UPDATE_ROTATION_DELAY_MS on the camera thread
     * and read for each frame.
     */
    private var displayRotation = getDisplayRotation(context)
    /**
     * Set only after a successful open and reset to null on disconnect or error.
     */
    private var cameraId: String? = null
    /**
     * Teardown for the current session built by createStopRunnable; run and cleared by
     * releaseCamera.
     */
    private var sessionStopper: Runnable? = null
    /**
     * Closes the current device; set in onOpened and run by releaseCamera after the session
     * stopper.
     */
    private var cameraCloser: Runnable? = null

    /**
     * Receives the open result on the camera thread; failures need no handling here because
     * onError has already logged them and reset the state.
     */
    private fun handleCameraOpenResult(result: Result<CameraDevice>) {
        if (result.isSuccess) {
            val camera = result.getOrThrow()

            try {
                val id = camera.id
                // Stored before the preview starts, so getCameraIndex, onResume and cycleCamera
                // see the new camera even if preview setup throws.
                cameraId = id
                // Any exception from building the reader, session or request is caught below and
                // only logged; the device stays open and cameraCloser can still close it.
                startPreview(camera, id)
            } catch (e: CameraAccessException) {
                logger?.error("CameraAccessException. ${e.message}")
            } catch (e: IllegalArgumentException) {
                logger?.error("IllegalArgumentException. ${e.message}")
            } catch (e: SecurityException) {
                logger?.error("SecurityException. ${e.message}")
            } catch (e: IllegalStateException) {
                logger?.error("IllegalStateException. ${e.message}")
            } catch (e: Exception) {
                logger?.error("Exception. ${e.message}")
            }
        }
    }

    /**
     * Runs after the fields declared above it, so cameraHandler already exists for both the
     * rotation refresh and the camera open.
     */
    init {
        // Periodically refresh the display rotation
        scheduleRotationUpdate(context)

        // Yields the first front-facing id, else the first listed id, or null when there are no
        // cameras or the query fails; null falls back to id "0".
        selectDefaultCameraId()
            .also {
                openCameraOrDefault(it)
            }
    }

    /**
     * Only ends the camera thread; the session and device are closed by stopCapture or onPause,
     * not here.
     */
    override fun destroy() {
        logger?.debug("destroy")
        stopCameraThread()
    }

    /**
     * Converts the stored string id to an index, using 0 before any camera has opened.
     */
    override fun getCameraIndex(): Int {
        return cameraId?.toInt() ?: 0
    }

    /**
     * Built fresh on each call, so width, height and mirroring follow the current camera;
     * mirroring is on only for a front-facing lens.
     */
    override fun getCaptureSettings(): BaseVideoCapturer.CaptureSettings {
        return BaseVideoCapturer.CaptureSettings().apply {
            fps = FPS
            width = previewSize?.width ?: 0
            height = previewSize?.height ?: 0
            format = 1
            expectedDelay = 0
            mirrorInLocalRender = cameraId?.let {
                isFrontFacing2(it)
            } ?: false
        }
    }

    override fun init() {}

    override fun isCaptureStarted(): Boolean {
        return captureStarted
    }

    /**
     * Closes the session and device but keeps cameraId, so onResume reopens the same camera.
     */
    override fun onPause() {
        logger?.debug("onPause")
        releaseCamera()
    }

    override fun onResume() {
        logger?.debug("onResume")
        // With no stored id (never opened, or reset by disconnect or error), this opens camera
        // "0".
        openCameraById((cameraId ?: 0).toString())
    }

    /**
     * Returns success without starting anything; frames already flow once a camera opened by the
     * constructor, onResume or swapCamera has a configured session.
     */
    override fun startCapture(): Int {
        logger?.debug("start capture")
        return 1
    }

    /**
     * Tears down the session and device; the camera is reopened only by onResume, swapCamera or
     * cycleCamera.
     */
    override fun stopCapture(): Int {
        logger?.debug("stop capture")
        releaseCamera()
        return 1
    }

    /**
     * Releasing first closes the old device before the new one is requested; the index is used
     * directly as the camera id string, e.g. 1 opens "1".
     */
    override fun swapCamera(index: Int) {
        releaseCamera()
        openCameraById(index.toString())
    }

    /**
     * Example: with capable back camera "0" and front camera "1", a current id of "1" yields "0";
     * when no capable camera exists the result is null and index 0 is opened.
     */
    override fun cycleCamera() {
        val id = nextCameraId(cameraManager, cameraId)
        val index = id?.toInt() ?: 0

        swapCamera(index)
    }

    /**
     * Makes sure an open is attempted even when no id could be chosen, by trying "0".
     */
    private fun openCameraOrDefault(id: String?) {
        if (id == null) {
            logger?.warn("failed to obtain id for the first camera")

            openCameraById("0")
        } else {
            openCameraById(id)
        }
    }

    private fun openCameraById(id: String) {
        // Every open sends its result to handleCameraOpenResult, which starts the preview on
        // success.
        openCamera(id, ::handleCameraOpenResult)
    }

    /**
     * Returns false when the filter arrangement key is absent or reports NIR, so such cameras are
     * left out of cycling.
     */
    private fun isColorSensor(characteristics: CameraCharacteristics):
        Boolean {
        val result = characteristics
            .get(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT)

        return (result != null &&
            result != CameraCharacteristics
                .SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_NIR)
    }

    /**
     * A factory rather than a single listener: each preview captures its own facing flag and
     * camera id, which fix the rotation formula and sensor orientation used for its frames.
     */
    private val imageListener: (Boolean, String) ->
    ImageReader.OnImageAvailableListener = { isFront, cameraId ->
        ImageReader.OnImageAvailableListener { reader ->
            val image = reader.acquireNextImage()

            // Every acquired image is closed in finally, skipped and failed frames included; the
            // reader holds at most IMAGE_READER_MAX_IMAGES, and acquireNextImage fails once that
            // many are held open.
            try {
                // Frames that are null, or whose first three plane buffers include a null, are
                // dropped with a warning.
                if (isFrameInvalid(image)) {
                    logger?.warn("frame data is absent.")
                    return@OnImageAvailableListener
                }

                // Get the rotation of the image received in the frame.
                val frameRotation = computeFrameRotation(
                    isFront,
                    displayRotation,
                    getSensorOrientation(cameraId)
                )

                // Exceptions from delivery are logged and only that frame is dropped; the listener
                // keeps receiving later frames.
                deliverFrame(image, isFront, frameRotation)
            } catch (ex: Exception) {
                logger?.error("Exception when trying to process frame. " +
                    "Message:${ex.message}")
            } finally {
                image.close()
            }
        }
    }

    /**
     * Checks only the planes that exist: an image with fewer planes is judged on those it has, and
     * one with no planes counts as valid here.
     */
    private val Image.isInvalidFrame: Boolean
        get() {
            val is0bufferInvalid = this.planes.isNotEmpty() &&
                (this.planes[0].buffer == null)
            val is1bufferInvalid = (this.planes.size > 1) &&
                (this.planes[1].buffer == null)
            val is2bufferInvalid = (this.planes.size > 2) &&
                (this.planes[2].buffer == null)

            return (is0bufferInvalid || is1bufferInvalid || is2bufferInvalid)
        }

    private fun isFrameInvalid(frame: Image?): Boolean {
        return (frame == null || frame.isInvalidFrame)
    }

    /**
     * Returns false when LENS_FACING is absent; the inner return exits the whole function with the
     * comparison result.
     */
    private fun isFrontFacing2(id: String): Boolean {
        return cameraManager.getCameraCharacteristics(id)
            .let { characteristics ->
                characteristics[CameraCharacteristics.LENS_FACING]
            }?.let { value ->
                return (value == CameraCharacteristics.LENS_FACING_FRONT)
            } ?: false
    }

    /**
     * Each run posts itself again, forming a loop on the camera thread that ends only when its
     * looper quits in destroy.
     */
    private fun scheduleRotationUpdate(context: Context) {
        cameraHandler.postDelayed({
            displayRotation = getDisplayRotation(context)

            scheduleRotationUpdate(context)
        }, UPDATE_ROTATION_DELAY_MS)
    }

    /**
     * Maps the Surface.ROTATION_* constant to degrees through ROTATION_DEGREES, e.g. ROTATION_90
     * gives 90; a value missing from the table yields 0.
     */
    private fun getDisplayRotation(context: Context): Int {
        return (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
            .defaultDisplay
            .rotation
            .let { rotation ->
                ROTATION_DEGREES[rotation]
            }
    }

    /**
     * Camera permission is not checked here, and a missing grant surfaces as the SecurityException
     * caught below. Whether the open succeeds arrives later through the state callback on the
     * camera thread.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(
        id: String,
        callback: (Result<CameraDevice>) -> Unit
    ) {
        logger?.debug("opening camera with id: $id")

        // These catches cover only a request rejected at once; then the callback is never invoked
        // and no camera state changes.
        try {
            cameraManager.openCamera(
                id,
                createStateCallback(callback),
                cameraHandler
            )
        } catch (cameraAccessException: CameraAccessException) {
            logger?.error("CameraAccessException when trying to open camera." +
                " ${cameraAccessException.message}")
        } catch (argumentsException: IllegalArgumentException) {
            logger?.error("IllegalArgumentException when trying to open camera." +
                " ${argumentsException.message}")
        } catch (securityException: SecurityException) {
            logger?.error("SecurityException when trying to open camera." +
                " ${securityException.message}")
        } catch (stateException: IllegalStateException) {
            logger?.error("IllegalStateException when trying to open camera." +
                " ${stateException.message}")
        } catch (ex: Exception) {
            logger?.error("Exception when trying to open camera." +
                " ${ex.message}")
        }
    }

    /**
     * Session first, then device, so the repeating request stops and the session closes before its
     * camera does. Each runnable also clears its own field, so a second call does nothing.
     */
    private fun releaseCamera() {
        // Stop the session if it was started
        sessionStopper?.let { stop ->
            stop.run()
            sessionStopper = null
        }

        // Close the camera device
        cameraCloser?.let { close ->
            close.run()
            cameraCloser = null
        }
    }

    /**
     * quitSafely lets messages that are already due run and drops delayed ones, such as the next
     * rotation refresh; join then blocks the caller until the thread ends.
     */
    private fun stopCameraThread() {
        cameraThread.quitSafely()
        try {
            cameraThread.join()
        } catch (e: InterruptedException) {
            // An interrupted join is only logged, and the thread may still be finishing.
            logger?.debug("failed to join camera thread")
        }
    }

    /**
     * Wraps the open callback; the disconnect and error cases reset the shared camera state
     * themselves.
     */
    private fun createStateCallback(
        callback: (Result<CameraDevice>) -> Unit
    ): CameraDevice.StateCallback {
        return object : CameraDevice.StateCallback() {
            override fun onDisconnected(device: CameraDevice) {
                logger?.debug("camera disconnected.")

                // The device is closed and the camera state reset, but no result is passed to the
                // callback, so no preview is attempted.
                device.close()

                this@CameraCapturer.cameraId = null
                captureStarted = false
                previewSize = null
            }

            override fun onError(device: CameraDevice, error: Int) {
                logger?.debug("camera failed.")

                device.close()

                this@CameraCapturer.cameraId = null
                captureStarted = false
                previewSize = null

                // Reported as a failure so handleCameraOpenResult skips the preview; the error
                // code is not passed on.
                callback(
                    Result.failure(RuntimeException())
                )
            }

            override fun onOpened(device: CameraDevice) {
                logger?.debug("camera opened.")

                // The closer captures this device, so releaseCamera closes the camera that was
                // actually opened even if cameraId changes later.
                this@CameraCapturer.cameraCloser = Runnable {
                    device.close()

                    this@CameraCapturer.cameraCloser = null
                }

                callback(Result.success(device))
            }
        }
    }

    /**
     * The listener is attached before the session is created, so frames from the first repeating
     * request already reach it; the session's only output is this reader's surface.
     */
    private fun startPreview(camera: CameraDevice, cameraId: String) {
        createImageReader(cameraId).also { reader ->
            previewSize = Size(reader.width, reader.height)

            // Subscribe to the image reader to receive frames
            reader.setOnImageAvailableListener(imageListener(
                isFrontFacing2(cameraId),
                cameraId
            ), cameraHandler)

            // Configure the capture session
            createSession(camera, reader.surface, cameraHandler) { result ->
                startRepeating(result, camera, reader.surface)
            }
        }
    }

    /**
     * Example: a camera offering 1920x1080, 1280x720 and 640x480 gets a 1280x720 reader;
     * YUV_420_888 gives the three-plane layout that deliverFrame reads.
     */
    private fun createImageReader(cameraId: String): ImageReader {
        val previewSize = Size(FRAME_PREVIEW_WIDTH, FRAME_PREVIEW_HEIGHT)
        return selectPreferredSize(cameraId, previewSize.width, previewSize.height)
            .let { preferredSize ->
                return ImageReader.newInstance(
                    preferredSize.width,
                    preferredSize.height,
                    ImageFormat.YUV_420_888,
                    IMAGE_READER_MAX_IMAGES
                )
            }
    }

    /**
     * Throws if the camera reports no stream configuration map or no YUV_420_888 sizes; otherwise
     * returns the size closest to the requested one, with the first listed size winning a tie.
     */
    private fun selectPreferredSize(cameraId: String, width: Int, height: Int): Size {
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        val map = characteristics
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        Objects.requireNonNull(map)

        val sizes = mutableListOf<Size>()
        map!!.outputFormats

        Collections.addAll(
            sizes,
            *map.getOutputSizes(ImageFormat.YUV_420_888)
        )

        return Collections.min(sizes) { lhs, rhs ->
            compareSizeError(width, height, lhs, rhs)
        }
    }

    /**
     * Distance is the sum of the absolute width and height differences; for a 1280x720 target,
     * 1920x1080 scores 640+360=1000 and 640x480 scores 640+240=880, so 640x480 ranks ahead of
     * 1920x1080.
     */
    private fun compareSizeError(
        width: Int,
        height: Int,
        lhs: Size,
        rhs: Size
    ): Int {
        val lhsError = kotlin.math.abs(lhs.width - width) + kotlin.math.abs(lhs.height - height)
        val rhsError = kotlin.math.abs(rhs.width - width) + kotlin.math.abs(rhs.height - height)

        return (lhsError - rhsError)
    }

    /**
     * The configure outcome is reported through callback on handler, and a failure carries no
     * detail.
     */
    private fun createSession(
        camera: CameraDevice,
        target: Surface,
        handler: Handler,
        callback: (Result<CameraCaptureSession>) -> Unit
    ) {
        camera.createCaptureSession(
            listOf(target),
            object : CameraCaptureSession.StateCallback() {
                override fun onConfigureFailed(session: CameraCaptureSession) {
                    logger?.error("Failed to configure capture session.")

                    callback(Result.failure(RuntimeException()))
                }

                override fun onConfigured(session: CameraCaptureSession) {
                    logger?.debug("Capture session is configured.")

                    callback(Result.success(session))
                }
            },
            handler
        )
    }

    /**
     * A failed configuration leaves captureStarted false and sets no stopper, so releaseCamera
     * then only closes the device.
     */
    private fun startRepeating(
        result: Result<CameraCaptureSession>,
        device: CameraDevice,
        surface: Surface
    ) {
        if (result.isSuccess) {
            val session = result.getOrThrow()

            captureStarted = true
            // Stored before the request is issued, so releaseCamera can tear the session down
            // whatever the request does.
            sessionStopper = createStopRunnable(session)
            session.setRepeatingRequest(
                createRequest(device, surface, selectFpsRange(device.id)),
                null,
                cameraHandler
            )
        }
    }

    /**
     * Catches and logs the listed failures of stopRepeating, then always closes the session and
     * marks capture as stopped.
     */
    private fun createStopRunnable(
        session: CameraCaptureSession
    ): Runnable {
        return Runnable {
            try {
                session.stopRepeating()
            } catch (ex: CameraAccessException) {
                logger?.error("CameraAccessException when trying to stop current camera. " +
                    "${ex.message}")
            } catch (ex: IllegalArgumentException) {
                logger?.error("IllegalArgumentException when trying to stop current camera. " +
                    "${ex.message}")
            } catch (ex: IllegalStateException) {
                logger?.error("IllegalStateException when trying to stop current camera. " +
                    "${ex.message}")
            }

            session.close()

            captureStarted = false
            sessionStopper = null
        }
    }

    /**
     * Front-facing cameras get the preview template with face-priority scene mode, and all others
     * get the record template; both apply the chosen frame-rate range and continuous autofocus.
     */
    private fun createRequest(
        device: CameraDevice,
        surface: Surface,
        range: Range<Int>?
    ): CaptureRequest {
        val id = device.id

        return (if (isFrontFacing2(id)) {
            createPreviewRequest(device, surface, range)
        } else {
            createRecordRequest(device, surface, range)
        }).build()
    }

    private fun createPreviewRequest(
        device: CameraDevice,
        surface: Surface,
        range: Range<Int>?
    ): CaptureRequest.Builder {
        val builder = device
            .createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)

        builder.addTarget(surface)

        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
        // Scene mode takes effect only when CONTROL_MODE is USE_SCENE_MODE, so this goes with the
        // face-priority setting below.
        builder.set(
            CaptureRequest.CONTROL_MODE,
            CaptureRequest.CONTROL_MODE_USE_SCENE_MODE
        )
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        builder.set(
            CaptureRequest.CONTROL_SCENE_MODE,
            CaptureRequest.CONTROL_SCENE_MODE_FACE_PRIORITY
        )
        builder.set(
            CaptureRequest.JPEG_ORIENTATION,
            JPEG_ORIENTATION_DEGREES
        )

        return builder
    }

    private fun createRecordRequest(
        device: CameraDevice,
        surface: Surface,
        range: Range<Int>?
    ): CaptureRequest.Builder {
        val builder = device
            .createCaptureRequest(CameraDevice.TEMPLATE_RECORD)

        builder.addTarget(surface)

        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, range)
        builder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )

        return builder
    }

    /**
     * Read from the camera characteristics for each frame; a missing value counts as 0 degrees.
     */
    private fun getSensorOrientation(
        cameraId: String
    ): Int {
        cameraManager.getCameraCharacteristics(cameraId).let { characteristics ->
            return characteristics
                .get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        }
    }

    /**
     * Passes the Y, U and V buffers with their own pixel and row strides, so padded rows and
     * interleaved chroma are described rather than repacked here.
     */
    private fun deliverFrame(image: Image, isFront: Boolean, rotatation: Int) {
        provideBufferFramePlanar(
            image.planes[0].buffer,
            image.planes[1].buffer,
            image.planes[2].buffer,
            image.planes[0].pixelStride,
            image.planes[0].rowStride,
            image.planes[1].pixelStride,
            image.planes[1].rowStride,
            image.planes[2].pixelStride,
            image.planes[2].rowStride,
            image.width,
            image.height,
            rotatation,
            isFront
        )
    }

    /**
     * Front example: sensor 270 and display 90 give (270+90+360)%360=0.
     */
    private fun computeFrameRotation(
        isFront: Boolean,
        displayRotation: Int,
        sensorOrientation: Int
    ): Int {
        return if (!isFront) {
            // Back camera: sensor minus display rotation; e.g. sensor 90, display 270 gives
            // (-180 + 360) % 360 = 180. Adding 360 keeps the result in 0..359.
            (sensorOrientation - (displayRotation) + MAXIMUM_DEGREES) % MAXIMUM_DEGREES
        } else {
            (sensorOrientation + (displayRotation) + MAXIMUM_DEGREES) % MAXIMUM_DEGREES
        }
    }

    /**
     * The fold keeps the first front-facing id and ignores later ones; if none faces front, the
     * first listed id is used, and an empty list or a query exception gives null.
     */
    private fun selectDefaultCameraId(): String? {
        logger?.debug("selecting first camera")

        return try {
            cameraManager.cameraIdList.fold<String, String?>(null) { current, id ->
                if (current == null) {
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    val value = characteristics[CameraCharacteristics.LENS_FACING]

                    // Prefer front-facing camera
                    if (value == CameraCharacteristics.LENS_FACING_FRONT) {
                        return@fold id
                    } else {
                        return@fold current
                    }
                }

                return@fold current
            } ?: cameraManager.cameraIdList.getOrNull(0)
        } catch (cameraAccessException: CameraAccessException) {
            logger?.error("CameraAccessException when trying to selectFirstCamera. " +
                "${cameraAccessException.message}")

            null
        } catch (argumentsException: IllegalArgumentException) {
            logger?.error("IllegalArgumentException when trying to selectFirstCamera. " +
                "${argumentsException.message}")

            null
        }
    }

    /**
     * Scores a range as its lower bound plus the distance of its upper bound from 30 f/s: [15,30]
     * scores 15, [30,30] scores 30 and [24,24] scores 30, so [15,30] wins.
     */
    private class FpsRangeComparator : Comparator<Range<Int>> {
        private fun fpsDistance(target: Range<Int>): Int {
            return target.lower + abs(target.upper - LATEST_FRAME_RATE_FPS)
        }

        override fun compare(lhs: Range<Int>, rhs: Range<Int>): Int {
            val lhsDistance = fpsDistance(lhs)
            val rhsDistance = fpsDistance(rhs)

            return (lhsDistance - rhsDistance)
        }
    }
    /**
     * Returns null when the id is not in the current camera list; an absent FPS range array throws
     * at the !! below.
     */
    private fun selectFpsRange(id: String): Range<Int>? {
        for (checkId in cameraManager.cameraIdList) {
            if (checkId.equals(id)) {
                val characteristics = cameraManager.getCameraCharacteristics(checkId)

                // Prefer a low lower bound and an upper bound near the target rate
                val supportedRanges = mutableListOf<Range<Int>>()
                Collections.addAll(
                    supportedRanges,
                    *characteristics.get(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES
                    )!!
                )

                return Collections.min(supportedRanges, FpsRangeComparator())
            }
        }

        return null
    }

    /**
     * A missing capabilities array counts as not backward compatible.
     */
    private fun hasBackwardCompatibleCapability(
        characteristics: CameraCharacteristics
    ): Boolean {
        val availableCapabilities = characteristics.get(
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
        )

        return availableCapabilities?.contains(
            CameraCharacteristics
                .REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
        ) ?: false
    }

    /**
     * Keeps the ids that are backward compatible and have a non-NIR color filter, in input order.
     */
    private fun filterCapableCameras(
        cameraIds: Array<String>,
        cameraManager: CameraManager
    ): List<String> {
        val capableCameras = mutableListOf<String>()
        cameraIds.forEach { id ->
            val characteristics = cameraManager.getCameraCharacteristics(id)

            if (hasBackwardCompatibleCapability(characteristics) &&
                isColorSensor(characteristics)
            ) {
                capableCameras.add(id)
            }
        }
        return capableCameras
    }

    /**
     * Cameras without a LENS_FACING value are left out of every facing group.
     */
    private fun filterByLensFacing(
        cameraIds: List<String>,
        cameraManager: CameraManager,
        lensFacing: Int
    ): List<String> {
        return cameraIds.filter { id ->
            cameraManager.getCameraCharacteristics(id).let { characteristics ->

                return@filter characteristics.get(CameraCharacteristics.LENS_FACING)?.let { value ->
                    return@let (value == lensFacing)
                } ?: false
            }
        }
    }

    /**
     * Builds the cycle order: every capable external camera, then the first capable back camera,
     * then the first capable front camera.
     */
    private fun nextCameraId(
        cameraManager: CameraManager,
        currentId: String?
    ): String? {
        val ids = cameraManager.cameraIdList.asList()

        val capableIds = filterCapableCameras(ids.toTypedArray(), cameraManager)
        val backCameras = filterByLensFacing(
            capableIds,
            cameraManager,
            CameraCharacteristics.LENS_FACING_BACK
        )
        val frontCameras = filterByLensFacing(
            capableIds,
            cameraManager,
            CameraCharacteristics.LENS_FACING_FRONT
        )

        val externalCameras = filterByLensFacing(
            capableIds,
            cameraManager,
            CameraCharacteristics.LENS_FACING_EXTERNAL
        )

        val cameraIds: List<String?> = externalCameras.plus(listOf(
            backCameras.getOrNull(0),
            frontCameras.getOrNull(0)
        )).filterNotNull()

        // An unknown or null current id gives -1, which restarts the cycle at the first entry; the
        // modulo wraps from the last entry to the first, and an empty list yields null.
        val currentIndex = cameraIds.indexOf(currentId)

        return if (currentIndex == -1) {
            cameraIds.getOrNull(0)
        } else {
            cameraIds.getOrNull((currentIndex + 1) % cameraIds.size)
        }
    }

    companion object {
        /**
         * Keyed by the Surface.ROTATION_* constants, not by degrees.
         */
        private val ROTATION_DEGREES = object : SparseIntArray() {
            init {
                append(Surface.ROTATION_0, 0)
                append(Surface.ROTATION_90, 90)
                append(Surface.ROTATION_180, 180)
                append(Surface.ROTATION_270, 270)
            }
        }

        /**
         * Reader capacity: at most this many frames can be held unclosed at once.
         */
        private const val IMAGE_READER_MAX_IMAGES: Int = 3

        // maximum possible degrees of camera rotations
        private const val MAXIMUM_DEGREES: Int = 360

        // default frame rate in f/s
        private const val FPS: Int = 30

        // default frame width in pixels
        private const val FRAME_PREVIEW_WIDTH: Int = 1280

        // default frame height in pixels
        private const val FRAME_PREVIEW_HEIGHT: Int = 720

        // target upper bound of the fps range in f/s
        private const val LATEST_FRAME_RATE_FPS: Int = 30

        private const val JPEG_ORIENTATION_DEGREES: Int = 180

        /**
         * Period of the display rotation refresh; a rotation change reaches the frame rotation
         * within this delay.
         */
        private const val UPDATE_ROTATION_DELAY_MS: Long = 750
    }
}
