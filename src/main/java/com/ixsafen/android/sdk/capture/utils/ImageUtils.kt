package com.ixsafen.android.sdk.capture.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import com.ixsafen.android.sdk.capture.ui.camera.DocumentDetectionFrame
import java.io.ByteArrayOutputStream

/**
 * Turns and crops captured pictures.
 */
internal class ImageUtils {

    /**
     * A cropped JPEG; null content when the picture could not be cropped.
     */
    class CroppedImage(val imageContent: ByteArray?)

    /**
     * The degrees that an EXIF orientation turns a picture by.
     */
    fun getExifOrientationDegrees(exifOrientation: Int): Int = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> 90
        ExifInterface.ORIENTATION_ROTATE_180 -> 180
        ExifInterface.ORIENTATION_ROTATE_270 -> 270
        else -> 0
    }

    /**
     * Crops the picture to the frame's outer rectangle (kept inside the picture), as a JPEG.
     */
    fun cropImage(jpeg: ByteArray, frame: DocumentDetectionFrame): CroppedImage {
        // A missing outer frame or bytes that won't decode give null content instead of throwing.
        val outer = frame.outerFrame ?: return CroppedImage(null)
        val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return CroppedImage(null)
        // Clamped so the crop starts inside the bitmap: a left of -5 becomes 0.
        val left = outer.left.coerceIn(0, bitmap.width - 1)
        val top = outer.top.coerceIn(0, bitmap.height - 1)
        // The size shrinks to what fits and is at least 1, since createBitmap rejects an empty
        // size. For example, left 900 and width 300 on a picture 1000 wide give a width of 100.
        val cropped = Bitmap.createBitmap(
            bitmap, left, top,
            outer.width.coerceIn(1, bitmap.width - left), outer.height.coerceIn(1, bitmap.height - top)
        )
        val out = ByteArrayOutputStream()
        cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        return CroppedImage(out.toByteArray())
    }

    private companion object {
        const val JPEG_QUALITY = 90
    }
}
