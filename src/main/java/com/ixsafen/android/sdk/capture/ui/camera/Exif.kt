package com.ixsafen.android.sdk.capture.ui.camera

import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.IOException

/**
 * Reads the EXIF of a JPEG.
 */
internal object Exif {

    /**
     * The orientation tag of the JPEG (ExifInterface.ORIENTATION_*); normal when the JPEG has
     * none or can't be read.
     */
    @JvmStatic
    fun exifOrientationIdentifier(jpeg: ByteArray): Int =
        try {
            ExifInterface(ByteArrayInputStream(jpeg))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
}
