package com.ixsafen.android.sdk.capture.ui.camera.capture.flow

import java.io.Serializable

/**
 * Part current of total shown above a capture screen, both counted from 1: FlowProgress(1, 2)
 * reads "part 1 of 2".
 */
internal data class FlowProgress(val current: Int, val total: Int) : Serializable
