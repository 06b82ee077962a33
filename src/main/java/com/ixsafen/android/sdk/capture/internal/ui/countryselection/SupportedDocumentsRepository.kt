package com.ixsafen.android.sdk.capture.internal.ui.countryselection

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.utils.CountryCode

/**
 * The document types that can be captured for each issuing country.
 */
internal class SupportedDocumentsRepository {

    /**
     * In the order the selection screen lists them.
     */
    fun findSupportedDocumentTypes(countryCode: CountryCode): List<DocumentType> =
        when (countryCode) {
            // The when has no else, so every CountryCode must be listed. A new country does not
            // compile until it is added here.
            CountryCode.DE, CountryCode.FR, CountryCode.IT -> listOf(
                DocumentType.PASSPORT,
                DocumentType.DRIVING_LICENCE,
                DocumentType.NATIONAL_IDENTITY_CARD,
                DocumentType.RESIDENCE_PERMIT
            )
            CountryCode.ZA -> listOf(
                DocumentType.PASSPORT,
                DocumentType.DRIVING_LICENCE,
                DocumentType.NATIONAL_IDENTITY_CARD
            )
        }
}
