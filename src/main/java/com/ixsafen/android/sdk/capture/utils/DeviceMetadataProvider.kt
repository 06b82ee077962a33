package com.ixsafen.android.sdk.capture.utils

import android.content.Context
import android.os.Build

/**
 * What the capture server is told of the device with an upload.
 */
internal class DeviceMetadataProvider(
    private val context: Context,
    private val uuidProvider: UuidProvider
) {

    /**
     * The device's maker, model and system, the app's package and an id of this upload.
     */
    fun provide(): Map<String, Any> = mapOf(
        "id" to uuidProvider.randomUUID(),
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "os_version" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT,
        "package" to context.packageName
    )
}
