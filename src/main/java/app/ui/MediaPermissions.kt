/*
 * Camera and audio-recording permission names, exposed to Java as a static field.
 */
package app.ui

import android.Manifest

object MediaPermissions {

    @JvmField
    val PERMISSIONS: List<String> = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.RECORD_AUDIO
    )
}
