/*
 * Gives a fresh random UUID string on each call.
 */
package com.ixsafen.android.sdk.capture.utils

import java.util.UUID

/**
 * Random ids.
 */
internal class UuidProvider {
    fun randomUUID(): String = UUID.randomUUID().toString()
}
