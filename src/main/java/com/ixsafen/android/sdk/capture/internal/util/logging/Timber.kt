package com.ixsafen.android.sdk.capture.internal.util.logging

import android.util.Log

/**
 * The capture SDK's log, written to the Android log under one tag.
 */
internal object Timber {
    private const val TAG = "IxsafenCapture"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }

    fun e(throwable: Throwable, message: String) {
        Log.e(TAG, message, throwable)
    }
}
