package com.ixsafen.android.sdk.capture.ui.camera.exception

/**
 * A camera failure that the flow can't name; it ends the flow as an error.
 */
internal class UnknownCameraException(message: String?) : Exception(message)
