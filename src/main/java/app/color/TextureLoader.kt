/*
 * Builds a 1×32 OpenGL ES 2.0 texture from a fixed pixel column and returns its GL id. Pixels go
 * from an int array into an ARGB_8888 bitmap, and GLUtils uploads that bitmap into a freshly
 * generated texture. The GL calls need a current GL context on the calling thread.
 */
package app.color

import android.graphics.Bitmap
import android.opengl.GLES20
import android.opengl.GLUtils
import java.nio.IntBuffer

fun createTexture(filter: Int): Int {
    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    val textureId = textures[0]

    // The width times the height must equal the length of the pixel array, so that
    // copyPixelsFromBuffer fills the whole bitmap.
    val width = 1
    val height = 32

    // Black column whose alpha fades from nearly opaque at the top to nearly transparent at the bottom
    val pixels = intArrayOf(
        -33554432,
        -33554432,
        -67108864,
        -83886080,
        -100663296,
        -117440512,
        -150994944,
        -201326592,
        -251658240,
        -318767104,
        -402653184,
        -486539264,
        -603979776,
        -738197504,
        -872415232,
        -1023410176,
        -1191182336,
        -1392508928,
        -1593835520,
        -1828716544,
        -2080374784,
        1962934272,
        1711276032,
        1459617792,
        1224736768,
        973078528,
        754974720,
        553648128,
        369098752,
        218103808,
        117440512,
        33554432
    )

    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    val buffer = IntBuffer.wrap(pixels)
    bitmap.copyPixelsFromBuffer(buffer)

    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId)
    // Only the magnification filter comes from the caller, while minification is always linear.
    GLES20.glTexParameteri(
        GLES20.GL_TEXTURE_2D,
        GLES20.GL_TEXTURE_MIN_FILTER,
        GLES20.GL_LINEAR
    )
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter)
    // Clamping on both axes keeps edge texels from wrapping around to the opposite end.
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    // texImage2D has already copied the pixels into the bound texture, so the bitmap's memory can
    // be released.
    bitmap.recycle()

    return textureId
}
