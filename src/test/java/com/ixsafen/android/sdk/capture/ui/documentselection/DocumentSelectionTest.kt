/*
 * Checks two parts of choosing a document. The first is which types DocumentSelectionViewModel
 * offers for a country, given or not given a list of types. The second is how
 * CaptureInfoPresenter.getDocumentOverlay picks an outline, asking its view for a format first
 * when a document has a folded form. Computation and ui both run on the trampoline, so the view
 * model's first state already exists when blockingFirst reads it.
 */
package com.ixsafen.android.sdk.capture.ui.documentselection

import com.ixsafen.android.sdk.capture.DocumentFormat
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.flow.CaptureStepDataBundle
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.IxsafenAnalytics
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.trackers.ScreenTracker
import com.ixsafen.android.sdk.capture.internal.ui.countryselection.SupportedDocumentsRepository
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.DocumentOverlay
import com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen.CaptureInfoPresenter
import com.ixsafen.android.sdk.capture.utils.CountryCode
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DocumentSelectionTest {

    private val immediate = object : SchedulersProvider() {
        override val computation: Scheduler get() = Schedulers.trampoline()
        override val ui: Scheduler get() = Schedulers.trampoline()
    }

    /**
     * Only the first emitted state is read. The given list goes straight to the view model, and an
     * empty one leaves the choice to the country's supported documents.
     */
    private fun displayedTypes(country: CountryCode, given: List<DocumentType>): List<DocumentType> =
        DocumentSelectionViewModel(ScreenTracker(IxsafenAnalytics()), SupportedDocumentsRepository(), immediate, country, given)
            .state.blockingFirst().displayedDocumentTypes

    @Test
    fun noGivenTypesShowsWhatTheCountryIssues() {
        // ZA yields passport, driving licence and national identity card in that order, and DE
        // yields four types.
        assertEquals(
            listOf(DocumentType.PASSPORT, DocumentType.DRIVING_LICENCE, DocumentType.NATIONAL_IDENTITY_CARD),
            displayedTypes(CountryCode.ZA, emptyList())
        )
        assertEquals(4, displayedTypes(CountryCode.DE, emptyList()).size)
    }

    @Test
    fun givenTypesAreShownAsTheyAre() {
        // A non-empty given list is displayed as passed, here a single VISA for FR.
        assertEquals(listOf(DocumentType.VISA), displayedTypes(CountryCode.FR, listOf(DocumentType.VISA)))
    }

    @Test
    fun foldedDocumentsAskForTheirFormatBeforeAnOverlay() {
        val asked = mutableListOf<DocumentType>()
        // The view records every type it is asked a format for, so the asked list counts the
        // format questions.
        val presenter = CaptureInfoPresenter().apply {
            setup(object : CaptureInfoPresenter.View {
                override fun showDocumentFormatDialog(documentType: DocumentType) {
                    asked += documentType
                }
            })
        }
        val italianId = CaptureStepDataBundle(CaptureType.DOCUMENT, DocumentType.NATIONAL_IDENTITY_CARD, countryCode = CountryCode.IT)

        // With no format chosen, an IT national identity card gets null instead of an overlay, and
        // the view is asked for that type's format. With FOLDED it gets the Italian identity
        // outline, and with CARD the generic one.
        assertNull(presenter.getDocumentOverlay(DocumentOverlay.Auto, italianId))
        assertEquals(listOf(DocumentType.NATIONAL_IDENTITY_CARD), asked)
        assertEquals(
            R.drawable.ixsafen_italian_identity_overlay,
            presenter.getDocumentOverlay(DocumentOverlay.Auto, italianId.copy(documentFormat = DocumentFormat.FOLDED))
        )
        assertEquals(
            R.drawable.ixsafen_overlay_document_generic,
            presenter.getDocumentOverlay(DocumentOverlay.Auto, italianId.copy(documentFormat = DocumentFormat.CARD))
        )
        // A French identity card has no folded form: no question, the generic outline.
        assertEquals(
            R.drawable.ixsafen_overlay_document_generic,
            presenter.getDocumentOverlay(DocumentOverlay.Auto, italianId.copy(countryCode = CountryCode.FR))
        )
        // Only the first call, which had no format, asked a question; the CARD, FOLDED and FR
        // calls asked nothing.
        assertEquals(1, asked.size)
    }
}
