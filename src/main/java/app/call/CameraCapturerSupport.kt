package app.call

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/**
 * Tells whether [CameraCapturer] can run on the device: it needs a camera with more than legacy
 * camera2 support.
 */
object CameraCapturerSupport {

    fun isSupported(context: Context): Boolean {
        // Without a camera service the device counts as unsupported.
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as? CameraManager ?: return false
        return try {
            manager.cameraIdList.any { id ->
                val level = manager.getCameraCharacteristics(id)
                    .get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)
                // One camera above legacy is enough. A camera that reports no level does not
                // count.
                level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY
            }
        } catch (e: Exception) {
            false
        }
    }
}
