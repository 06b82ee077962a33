/*
 * Works out which document types the selection screen shows. A non-empty list passed in is used as
 * given; otherwise the repository's supported types for the country are used. The lookup runs on
 * the computation scheduler, and its State is published on the ui scheduler into a subject that
 * keeps the latest value. The view model also forwards screen tracking.
 */
package com.ixsafen.android.sdk.capture.ui.documentselection

import androidx.lifecycle.ViewModel
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.trackers.ScreenTracker
import com.ixsafen.android.sdk.capture.internal.ui.countryselection.SupportedDocumentsRepository
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.utils.CountryCode
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject

internal class DocumentSelectionViewModel(
    private val screenTracker: ScreenTracker,
    private val supportedDocumentsRepository: SupportedDocumentsRepository,
    private val schedulersProvider: SchedulersProvider,
    private val countryCode: CountryCode,
    private val displayedDocumentType: List<DocumentType>
) : ViewModel() {

    /**
     * Replays the latest State to each new subscriber, so a recreated fragment view gets the list
     * again without a second load.
     */
    private val stateSubject = BehaviorSubject.create<State>()

    // Loading starts the first time the state is requested.
    val state: Observable<State> by lazy {
        // hide() exposes the subject only as an Observable, so callers cannot push states into it.
        stateSubject.hide().also { loadDocumentTypes() }
    }

    internal interface Factory {

        fun create(countryCode: CountryCode, displayedDocumentTypes: List<DocumentType>): DocumentSelectionViewModel
    }

    internal data class State(val displayedDocumentTypes: List<DocumentType>)

    private fun loadDocumentTypes() {
        Single.fromCallable {
            // For example, an empty list looks up the country's supported types in the repository,
            // while [PASSPORT] is emitted unchanged.
            if (displayedDocumentType.isEmpty()) {
                supportedDocumentsRepository.findSupportedDocumentTypes(countryCode)
            } else {
                displayedDocumentType
            }
        }.subscribeOn(schedulersProvider.computation).observeOn(schedulersProvider.ui)
            .map { State(it) }.subscribe(stateSubject::onNext)
    }

    fun trackDocumentSelection() {
        screenTracker.trackDocumentTypeSelection()
    }
}
