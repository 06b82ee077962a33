package com.ixsafen.android.sdk.capture.ui.camera.capture.ui

import android.content.Intent
import android.util.SizeF
import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.CameraRequirements
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.FlowStep
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ToolbarConfig
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.FlowFragment
import com.ixsafen.android.sdk.capture.upload.ErrorType
import java.io.File

/**
 * The screen that hosts a capture flow: it shows the flow's steps, drives the camera as each step
 * requires, keeps the captured files and reports the end of the flow. It hears the overlay of
 * capture screens, to fit the camera to it.
 */
internal interface CaptureFlow : OverlayView.Listener {

    /**
     * Setting a requirement starts, switches or stops the camera and its torch.
     */
    var cameraRequirements: CameraRequirements

    val activityLifecycle: Lifecycle

    /**
     * The size of the camera's view, in pixels.
     */
    val cameraViewMetrics: SizeF

    /**
     * Shows the fragment of a step in place of the current one.
     */
    fun showFlowStep(flowStep: FlowStep, fragment: FlowFragment)

    /**
     * Asks the member for the permissions that are not granted yet; the flow starts once all are.
     */
    fun requestForPermissions(permissions: List<String>)

    /**
     * Folder the captured pictures and videos of this flow are written to.
     */
    fun getCapturedFilesDir(): File

    /**
     * Deletes the captured files whose names start with one of the prefixes.
     */
    fun cleanUpCaptureSession(vararg filePrefix: String)

    /**
     * InfoFlow sets this when its info step reports a toolbar title.
     */
    fun setToolbarConfig(toolbarConfig: ToolbarConfig)

    fun showLoadingProgress()

    fun hideLoadingProgress()

    fun captureImage()

    fun startVideoCapture()

    /**
     * Recording limits come from the captureConfig of the VideoCapture requirement in force.
     */
    fun stopVideoCapture()

    /**
     * A dialog with one button; onDismiss runs when it closes.
     */
    fun showMessage(@StringRes titleRes: Int, @StringRes messageRes: Int, onDismiss: () -> Unit)

    fun showFilesNotFoundErrorDialog()

    fun showFileUploadErrorDialog(errorType: ErrorType)

    /**
     * Ends the screen without a result code or intent, unlike finishActivityWithResult.
     */
    fun finishActivity()

    /**
     * Ends the screen with the result code and intent.
     */
    fun finishActivityWithResult(resultCode: Int, intent: Intent?)

    /**
     * The free space fell under the recording's threshold; the recording was dropped.
     */
    fun onStorageThresholdReached()
}
