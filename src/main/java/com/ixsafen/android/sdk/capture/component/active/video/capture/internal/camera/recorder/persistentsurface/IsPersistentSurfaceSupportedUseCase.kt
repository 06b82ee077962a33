package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.persistentsurface

import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.util.DeviceUtils

/**
 * Whether this device's video recorder can record into a persistent input surface: every device
 * but those of the repository's list.
 */
internal class IsPersistentSurfaceSupportedUseCase(
    private val repository: PersistentRecorderSurfaceRepository,
    private val deviceUtils: DeviceUtils
) {
    /**
     * Only an exact model match counts; a model not on the list, or an empty list, counts as
     * supported.
     */
    operator fun invoke(): Boolean = deviceUtils.getDeviceModel() !in repository.getUnsupportedDeviceList()
}
