package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.utils.CountryCode

/**
 * Base of the presenters behind flow screens: knows which documents also come folded.
 */
internal abstract class BaseFlowPresenter {

    /**
     * True for the documents issued in a folded paper form too: Italian and South African
     * identity cards, French and German driving licences.
     */
    protected fun isFoldedDocumentSupported(dataBundle: CaptureStepDataBundle): Boolean =
        when (dataBundle.documentType) {
            // A null country code is in neither list, so the document counts as not folded. Any
            // other document type always gives false.
            DocumentType.NATIONAL_IDENTITY_CARD -> dataBundle.countryCode in listOf(CountryCode.IT, CountryCode.ZA)
            DocumentType.DRIVING_LICENCE -> dataBundle.countryCode in listOf(CountryCode.FR, CountryCode.DE)
            else -> false
        }
}
