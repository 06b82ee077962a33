package com.ixsafen.android.sdk.capture.flow

import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.utils.CountryCode
import java.io.Serializable

/**
 * What the flow knows about the document being captured. It travels inside each screen config
 * in fragment arguments, so it is Serializable; a format chosen on the info screen gives a new
 * bundle through copy.
 */
internal data class CaptureStepDataBundle(
    val captureType: CaptureType,
    val documentType: DocumentType? = null,
    val documentFormat: DocumentFormat? = null,
    val countryCode: CountryCode? = null
) : Serializable
