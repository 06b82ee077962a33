/*
 * Builds a device label from the build manufacturer and model.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.util

import android.os.Build

class DeviceUtils {

    fun getDeviceModel(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        // The check ignores case: "Foo" with "foo 5" gives "foo 5", and with "A1" gives "Foo A1".
        return if (model.lowercase().contains(manufacturer.lowercase())) {
            model
        } else {
            "$manufacturer $model"
        }
    }
}
