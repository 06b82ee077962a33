/*
 * Configures the process-wide CameraX provider with the Camera2 back end on first use, then
 * returns the shared provider future on every call.
 */
package app.video

import android.annotation.SuppressLint
import android.content.Context
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraXConfig
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

object CameraProvider {
    private var initialized = false

    @SuppressLint("UnsafeOptInUsageError")
    fun getProvider(context: Context): ListenableFuture<ProcessCameraProvider> {
        // The camera provider may only be configured once per process.
        synchronized(CameraProvider::class.java) {
            // The flag is checked and set while holding the class lock, so callers racing on first
            // use reach configureInstance at most once before any getInstance call.
            if (!initialized) {
                initialized = true
                ProcessCameraProvider.configureInstance(
                    CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig()).build()
                )
            }
        }

        return ProcessCameraProvider.getInstance(context)
    }
}
