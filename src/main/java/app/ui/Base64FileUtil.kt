/*
 * Decodes Base64 text into a file and resolves file names against the directory returned by
 * SdkUtils.getSharedDir, so callers resolve a File first and then write into it.
 */
package app.ui

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object Base64FileUtil {

    @JvmStatic
    @Throws(SecurityException::class)
    fun resolveFile(context: Context, fullFilename: String): File {
        val dir = SdkUtils.getSharedDir(context)
        return File(dir, fullFilename)
    }

    @JvmStatic
    @Throws(IllegalArgumentException::class, IOException::class)
    fun writeBase64ToFile(base64File: String, outFile: File) {
        val decoded = Base64.decode(base64File, Base64.DEFAULT)
        // Opening with append set to false truncates any existing file, so it holds only the
        // decoded bytes.
        FileOutputStream(outFile, false).use {
            it.write(decoded)
            it.flush()
        }
    }

}
