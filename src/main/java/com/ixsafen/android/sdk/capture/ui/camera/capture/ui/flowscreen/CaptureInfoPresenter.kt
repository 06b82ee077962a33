/*
 * Chooses, for a capture info screen, the document overlay drawable and the text resources to
 * show. When a folded variant is possible but no format is chosen yet, it asks the view to show a
 * format dialog and gives no overlay. setup must run before an Auto overlay is resolved, because
 * the view is only set there; isFoldedDocumentSupported comes from BaseFlowPresenter.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen

import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.DocumentOverlay
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.ScreenConfig
import com.ixsafen.android.sdk.capture.ui.model.DocumentUITextModelMapper
import com.ixsafen.android.sdk.capture.utils.CountryCode

internal class CaptureInfoPresenter : BaseFlowPresenter() {

    /**
     * Set only by setup; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var view: View

    internal interface View {
        fun showDocumentFormatDialog(documentType: DocumentType)
    }

    internal fun setup(view: View) {
        this.view = view
    }

    /**
     * null means either no overlay is wanted or the format dialog was requested instead.
     */
    internal fun getDocumentOverlay(overlay: DocumentOverlay, dataBundle: CaptureStepDataBundle): Int? =
        when (overlay) {
            is DocumentOverlay.None -> null
            is DocumentOverlay.Hardcoded -> overlay.drawableResId
            is DocumentOverlay.Auto -> getDocumentOverlayOrRequestFormat(dataBundle)
        }

    private fun getDocumentOverlayOrRequestFormat(dataBundle: CaptureStepDataBundle): Int? =
        if (dataBundle.documentFormat == null && isFoldedDocumentSupported(dataBundle)) {
            // The !! throws if the bundle has no document type.
            view.showDocumentFormatDialog(documentType = dataBundle.documentType!!)
            null
        } else {
            getDocumentOverlay(dataBundle)
        }

    /**
     * Only PASSPORT gets the passport drawable here; a VISA falls to the generic drawable, unlike
     * findOverlay in BaseCaptureFragment. Example: a folded NATIONAL_IDENTITY_CARD from ZA gets
     * ixsafen_italian_identity_overlay.
     */
    private fun getDocumentOverlay(dataBundle: CaptureStepDataBundle): Int =
        when {
            dataBundle.documentType == DocumentType.PASSPORT -> {
                R.drawable.ixsafen_passport_overlay
            }
            isFolded(dataBundle, DocumentType.NATIONAL_IDENTITY_CARD, CountryCode.ZA)
                    || isFolded(dataBundle, DocumentType.NATIONAL_IDENTITY_CARD, CountryCode.IT) -> {
                R.drawable.ixsafen_italian_identity_overlay
            }
            isFolded(dataBundle, DocumentType.DRIVING_LICENCE, CountryCode.FR) -> {
                R.drawable.ixsafen_french_driving_licence_overlay
            }
            isFolded(dataBundle, DocumentType.DRIVING_LICENCE, CountryCode.DE) -> {
                R.drawable.ixsafen_german_driving_licence_overlay
            }
            else -> {
                R.drawable.ixsafen_overlay_document_generic
            }
        }

    /**
     * All three must match, so a bundle with a null format is never folded.
     */
    private fun isFolded(bundle: CaptureStepDataBundle, documentType: DocumentType, countryCode: CountryCode) =
        DocumentFormat.FOLDED == bundle.documentFormat && documentType == bundle.documentType
                && countryCode == bundle.countryCode

    internal fun getMainTextResId(screenConfig: ScreenConfig.CaptureInfo) =
        if (isFoldedDocumentSupported(screenConfig.dataBundle)) {
            // The alternative main text wins when folded documents are supported and it is set;
            // otherwise the regular main text is used.
            screenConfig.mainAlternativeStringResId ?: screenConfig.mainStringResId
        } else {
            screenConfig.mainStringResId
        }

    internal fun getSecondaryTextResId(screenConfig: ScreenConfig.CaptureInfo) =
        if (isFoldedDocumentSupported(screenConfig.dataBundle)) {
            // No fallback here: when folded documents are supported, the alternative secondary
            // text is returned even if it is null.
            screenConfig.secondaryAlternativeStringResId
        } else {
            screenConfig.secondaryStringResId
        }

    internal fun getToolbarTitle(screenConfig: ScreenConfig.CaptureInfo): Int? {
        val dataBundle = screenConfig.dataBundle
        // A null document type gives no title, and so does a mapper result of null.
        return dataBundle.documentType?.let { documentType ->
            DocumentUITextModelMapper.toDocumentUIModel(
                type = documentType,
                format = dataBundle.documentFormat,
                countryCode = dataBundle.countryCode
            )?.uppercaseLabel
        }
    }
}
