package com.ixsafen.android.sdk.capture.ui.camera.liveness

import android.content.Context
import android.os.StatFs

/**
 * What the liveness capture asks of the device: the free space where its videos are written.
 */
internal class LivenessInteractor(private val context: Context) {

    /**
     * Free bytes of the app's files folder.
     */
    val availableStorageSpace: Long
        get() = StatFs(context.filesDir.path).availableBytes
}
