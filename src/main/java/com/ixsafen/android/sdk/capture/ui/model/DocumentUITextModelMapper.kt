package com.ixsafen.android.sdk.capture.ui.model

import androidx.annotation.StringRes
import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.utils.CountryCode

/**
 * Names of a document as the screens show them: uppercaseLabel for titles.
 */
internal data class DocumentUITextModel(@StringRes val uppercaseLabel: Int)

internal object DocumentUITextModelMapper {

    /**
     * Null for a type that the capture screens have no name for. Format and country don't change
     * the name of the document types known here.
     */
    fun toDocumentUIModel(type: DocumentType, format: DocumentFormat?, countryCode: CountryCode?): DocumentUITextModel? =
        when (type) {
            // This when has no else, so a new DocumentType will not compile until it is mapped
            // here.
            DocumentType.PASSPORT -> DocumentUITextModel(R.string.ixsafen_doc_type_passport_upper)
            DocumentType.DRIVING_LICENCE -> DocumentUITextModel(R.string.ixsafen_doc_type_driving_licence_upper)
            DocumentType.NATIONAL_IDENTITY_CARD -> DocumentUITextModel(R.string.ixsafen_doc_type_identity_card_upper)
            DocumentType.RESIDENCE_PERMIT -> DocumentUITextModel(R.string.ixsafen_doc_type_residence_permit_upper)
            // VISA has no title, so callers must handle the null.
            DocumentType.VISA -> null
        }
}
