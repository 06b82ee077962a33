/*
 * Shows a CameraX preview of the front camera in a frame that spans the full width at a fixed
 * height, and starts it once video permission is reported as granted. The provider future is
 * resolved on the main executor. There, any existing bindings are dropped and the preview use case
 * is bound to the lifecycle owner of the view tree. cameraStarted is set only after a successful
 * bind, so a failed attempt leaves later grants free to try again.
 */
package app.video

import android.content.Context
import android.util.Log
import android.view.Gravity
import android.widget.FrameLayout
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import app.display.DimensionResources
import dimens.PreviewDimens
import app.permissions.PermissionListener
import tracking.PermissionType

class CameraPreviewView(
    context: Context
) : FrameLayout(context), PermissionListener {

    private val previewView = PreviewView(context).apply {
        // FIT_CENTER shows the whole camera frame and adds bars rather than cropping it.
        scaleType = PreviewView.ScaleType.FIT_CENTER
    }
    private var cameraStarted = false

    init {
        val gap = DimensionResources.getPixelOffset(context, PreviewDimens.PREVIEW_HEIGHT)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, gap).apply {
            gravity = Gravity.CENTER
        }
        addView(previewView)
    }

    private fun startCamera() {
        val cameraProviderFuture = CameraProvider.getProvider(context)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get() as ProcessCameraProvider
            val cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA

            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }

            try {
                cameraProvider.unbindAll()
                // This throws if the view has no lifecycle owner in its tree, for example when it
                // is not attached. The catch below logs it and cameraStarted stays false.
                val lifecycleOwner: LifecycleOwner = findViewTreeLifecycleOwner()!!
                cameraProvider.bindToLifecycle(lifecycleOwner, cameraSelector, preview)
                cameraStarted = true
            } catch (exc: Exception) {
                Log.e(TAG, "startCamera: failed to bind use case. ${exc.message}")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    override fun onPermissionGranted(permissionType: PermissionType) {
        // The guard stops a repeated grant from rebinding a preview that is already running.
        if (permissionType == PermissionType.VIDEO && !cameraStarted) {
            startCamera()
        }
    }

    /**
     * Denial is ignored, and the preview stays empty.
     */
    override fun onPermissionDenied(permissionType: PermissionType) = Unit

    private companion object {
        private const val TAG = "CameraPreviewView"
    }
}
