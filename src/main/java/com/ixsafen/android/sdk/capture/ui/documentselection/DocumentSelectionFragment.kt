/*
 * Shows up to four document-type buttons for one country, hides the types the view model's state
 * leaves out, and hands the tapped type back to the parent fragment manager as a fragment result.
 * createInstance stores the result key, country and type list in the arguments, and the lazy
 * properties read them back. The view model is built from those values through the injected
 * factory. Injection in onAttach must therefore happen before onViewCreated or onStart first reads
 * viewModel. The receiver decodes the result bundle with getResult.
 */
package com.ixsafen.android.sdk.capture.ui.documentselection

import android.content.Context
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.newrelic.agent.android.tracing.Trace
import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.common.SdkController
import com.ixsafen.android.sdk.capture.component.document.internal.utils.createViewModelFactory
import com.ixsafen.android.sdk.capture.component.document.internal.utils.viewModels
import com.ixsafen.android.sdk.capture.databinding.IxsafenFragmentDocumentSelectionBinding
import com.ixsafen.android.sdk.capture.utils.CountryCode
import com.ixsafen.android.sdk.capture.utils.toGone
import disposables.DisposableLifecycleBinder
import javax.inject.Inject
import com.newrelic.agent.android.api.v2.TraceFieldInterface

internal class DocumentSelectionFragment : Fragment(R.layout.ixsafen_fragment_document_selection), TraceFieldInterface {

    @JvmField
    var _nr_trace: Trace? = null

    @Inject
    lateinit var factory: DocumentSelectionViewModel.Factory

    /**
     * Created on first access, which is in onViewCreated or onStart. At that point the factory
     * must already be injected and the arguments must be present, because countryCode and
     * documentTypes are read here.
     */
    private val viewModel: DocumentSelectionViewModel by viewModels {
        createViewModelFactory { factory.create(countryCode, documentTypes) }
    }

    private val documentTypes: List<DocumentType> by lazy {
        // The unchecked cast relies on the arguments having been built by createInstance.
        // requireArguments throws if there are no arguments.
        requireArguments().getSerializable(KEY_DOCUMENT_TYPES) as List<DocumentType>
    }
    private val countryCode: CountryCode by lazy {
        requireArguments().getSerializable(KEY_SELECTED_COUNTRY) as CountryCode
    }

    override fun _nr_setTrace(trace: Trace) {
        _nr_trace = trace
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The component fills factory here, ahead of the first read of viewModel in onViewCreated
        // and onStart.
        SdkController.getInstance().getSdkComponent().inject(this)
    }

    override fun onStart() {
        super.onStart()
        // onStart runs each time the fragment becomes started again, so one fragment instance can
        // record this screen more than once.
        viewModel.trackDocumentSelection()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val binding = IxsafenFragmentDocumentSelectionBinding.bind(view)
        binding.passport.setOnClickListener { submitResult(DocumentType.PASSPORT) }
        binding.drivingLicence.setOnClickListener { submitResult(DocumentType.DRIVING_LICENCE) }
        binding.identityCard.setOnClickListener { submitResult(DocumentType.NATIONAL_IDENTITY_CARD) }
        binding.residencePermit.setOnClickListener { submitResult(DocumentType.RESIDENCE_PERMIT) }
        (activity as? AppCompatActivity)?.supportActionBar?.setTitle(getString(R.string.ixsafen_app_title_doc_select))
        // Subscribing here triggers the view model's first load. The subscription is tied to
        // viewLifecycleOwner, so a recreated view subscribes afresh and gets the last state
        // replayed.
        viewModel.state
            .subscribe { state -> filterDocumentTypes(binding, state.displayedDocumentTypes) }
            .let { DisposableLifecycleBinder.bind(it, viewLifecycleOwner) }
    }

    // An empty list keeps every document button visible.
    private fun filterDocumentTypes(binding: IxsafenFragmentDocumentSelectionBinding, displayedDocumentTypes: List<DocumentType>) {
        if (displayedDocumentTypes.isEmpty()) return
        // Buttons are only ever hidden, never shown again. For example, the state [PASSPORT] hides
        // the driving licence, identity card and residence permit buttons.
        if (!displayedDocumentTypes.contains(DocumentType.PASSPORT)) binding.passport.toGone()
        if (!displayedDocumentTypes.contains(DocumentType.DRIVING_LICENCE)) binding.drivingLicence.toGone()
        if (!displayedDocumentTypes.contains(DocumentType.NATIONAL_IDENTITY_CARD)) binding.identityCard.toGone()
        if (!displayedDocumentTypes.contains(DocumentType.RESIDENCE_PERMIT)) binding.residencePermit.toGone()
    }

    private fun submitResult(type: DocumentType) {
        // The !! throws if the fragment was not created by createInstance.
        val resultKey = requireArguments().getString(KEY_RESULT)!!
        // The parent fragment manager delivers the bundle to the listener registered under
        // resultKey. getResult reads it back on the receiving side.
        parentFragmentManager.setFragmentResult(resultKey, bundleOf(KEY_DOCUMENT_SELECTION_RESULT to DocumentSelectionResult(type, countryCode)))
    }

    internal class DocumentSelectionResult(
        val documentType: DocumentType,
        val countryCode: CountryCode
    ) : Parcelable {

        override fun describeContents(): Int = 0

        /**
         * Writes both enum names in this order. createFromParcel must read them in the same order.
         */
        override fun writeToParcel(parcel: Parcel, i: Int) {
            parcel.writeString(documentType.name)
            parcel.writeString(countryCode.name)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DocumentSelectionResult> = object : Parcelable.Creator<DocumentSelectionResult> {

                override fun createFromParcel(parcel: Parcel): DocumentSelectionResult =
                    DocumentSelectionResult(DocumentType.valueOf(parcel.readString()!!), CountryCode.valueOf(parcel.readString()!!))

                override fun newArray(size: Int): Array<DocumentSelectionResult?> = arrayOfNulls(size)
            }
        }
    }

    companion object {

        private const val KEY_RESULT = "key_result"
        private const val KEY_DOCUMENT_SELECTION_RESULT = "document_selection_result"

        private const val KEY_DOCUMENT_TYPES = "key_document_types"
        private const val KEY_SELECTED_COUNTRY = "key_selected_country"

        @JvmStatic
        fun createInstance(resultKey: String, selectedCountryCode: CountryCode, displayedDocumentTypes: List<DocumentType>) =
            DocumentSelectionFragment().apply {
                arguments = bundleOf(
                    KEY_RESULT to resultKey,
                    KEY_DOCUMENT_TYPES to displayedDocumentTypes,
                    KEY_SELECTED_COUNTRY to selectedCountryCode
                )
            }

        /**
         * requireNotNull throws IllegalArgumentException if the bundle has no result under the
         * expected key.
         */
        fun getResult(bundle: Bundle): DocumentSelectionResult =
            requireNotNull(bundle.getParcelable<DocumentSelectionResult>(KEY_DOCUMENT_SELECTION_RESULT))
    }
}
