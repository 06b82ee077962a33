package com.ixsafen.android.sdk.capture.common

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.IxsafenAnalytics
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.trackers.ScreenTracker
import com.ixsafen.android.sdk.capture.internal.ui.countryselection.SupportedDocumentsRepository
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.ui.camera.capture.flow.DocumentLivenessFlow
import com.ixsafen.android.sdk.capture.ui.documentselection.DocumentSelectionFragment
import com.ixsafen.android.sdk.capture.ui.documentselection.DocumentSelectionViewModel
import com.ixsafen.android.sdk.capture.utils.CountryCode

/**
 * The capture SDK's shared objects, and the injection of the screens that need them.
 */
internal class SdkComponent {

    val schedulersProvider = SchedulersProvider()

    private val screenTracker = ScreenTracker(IxsafenAnalytics())

    private val supportedDocumentsRepository = SupportedDocumentsRepository()

    /**
     * The flow takes everything it needs through its constructor, so nothing is set here.
     */
    fun inject(flow: DocumentLivenessFlow) = Unit

    /**
     * Sets the factory of the selection's view model, which gets the country and the document
     * types of the fragment's arguments.
     */
    fun inject(fragment: DocumentSelectionFragment) {
        fragment.factory = object : DocumentSelectionViewModel.Factory {
            override fun create(countryCode: CountryCode, displayedDocumentTypes: List<DocumentType>) =
                DocumentSelectionViewModel(
                    screenTracker, supportedDocumentsRepository, schedulersProvider, countryCode, displayedDocumentTypes
                )
        }
    }
}
