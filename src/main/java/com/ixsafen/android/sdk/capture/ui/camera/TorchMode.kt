package com.ixsafen.android.sdk.capture.ui.camera

/**
 * Torch state asked of the camera: always off, always on, or left to the camera in low light.
 */
enum class TorchMode {
    OFF,
    ON,
    AUTO
}
