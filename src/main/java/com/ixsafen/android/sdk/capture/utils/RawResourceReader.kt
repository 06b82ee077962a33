/*
 * Reads a raw resource whole into one string.
 */
package com.ixsafen.android.sdk.capture.utils

import android.content.res.Resources
import androidx.annotation.RawRes

/**
 * Reads raw resources as UTF-8 text.
 */
internal class RawResourceReader(private val resources: Resources) {

    /**
     * use closes the reader, and with it the stream, even when reading throws.
     */
    fun read(@RawRes rawRes: Int): String =
        resources.openRawResource(rawRes).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
