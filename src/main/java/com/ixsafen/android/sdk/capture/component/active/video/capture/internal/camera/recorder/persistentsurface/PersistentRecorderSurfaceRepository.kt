package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.persistentsurface

/**
 * Knows the devices whose video recorder can't record into a persistent input surface.
 */
internal interface PersistentRecorderSurfaceRepository {
    /**
     * Device models as DeviceUtils.getDeviceModel names them.
     */
    fun getUnsupportedDeviceList(): List<String>
}
