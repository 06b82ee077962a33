package imageloader

import android.graphics.Bitmap

/**
 * Told on the main thread when an image has loaded or could not be loaded.
 */
interface ImageCallback {
    fun onLoaded(bitmap: Bitmap)
    /**
     * Carries no cause; the callback only learns that the load failed.
     */
    fun onError()
}
