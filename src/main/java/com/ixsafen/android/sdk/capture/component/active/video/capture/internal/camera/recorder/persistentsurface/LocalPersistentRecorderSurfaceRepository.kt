/*
 * Loads the list of devices that don't support the persistent recorder surface from a bundled raw
 * text resource, splitting its contents on commas.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.persistentsurface

import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.utils.RawResourceReader

internal class LocalPersistentRecorderSurfaceRepository(
    private val rawResourceReader: RawResourceReader,
) : PersistentRecorderSurfaceRepository {

    override fun getUnsupportedDeviceList(): List<String> {
        val fileData = rawResourceReader.read(R.raw.ixsafen_avc_persistent_recorder_surface_unsupported_devices)
        // Spaces or line breaks around entries are kept.
        return fileData.split(",")
    }
}
