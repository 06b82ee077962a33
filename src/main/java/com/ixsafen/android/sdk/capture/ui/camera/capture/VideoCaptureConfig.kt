package com.ixsafen.android.sdk.capture.ui.camera.capture

import java.io.Serializable

/**
 * Limits of one video recording: its longest duration, its largest file, and the free space
 * under which a running recording is stopped (outOfStorageThreshold). Sizes in bytes.
 */
internal data class VideoCaptureConfig(
    val maxDurationMillis: Long,
    val maxSize: Long,
    val outOfStorageThreshold: Long
) : Serializable
