package com.ixsafen.android.sdk.capture.component.document.internal.di

import android.content.Context
import com.google.gson.Gson
import com.ixsafen.android.sdk.capture.utils.DeviceMetadataProvider
import com.ixsafen.android.sdk.capture.utils.UuidProvider

/**
 * What the capture screens share: the Gson of the capture server's bodies and the device's
 * metadata.
 */
internal class DocumentCaptureModule {

    companion object {
        fun providesGson(): Gson = Gson()

        /**
         * Kotlin mangles the JVM name of an internal function. JvmName fixes the name that Java
         * callers bind to.
         */
        @JvmName("providesDeviceMetadataProvider\$ixsafen_capture_sdk_core_release")
        fun providesDeviceMetadataProvider(context: Context, uuidProvider: UuidProvider): DeviceMetadataProvider =
            DeviceMetadataProvider(context, uuidProvider)
    }
}
