/*
 * Wires the face video screen. Injected dependencies arrive in onAttach. onViewCreated then sets
 * up the preview surface and the oval overlay, and whichever of their two callbacks comes last
 * hands the surface, the overlay's size and the oval to the view model. The view model's states
 * drive the instruction text, and the Recorded state triggers the upload. The upload's outcome, an
 * Error state or a missing front camera each become the fragment result through finishWith.
 * Subscriptions live in one CompositeDisposable that is cleared when the view goes away.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture

import android.content.Context
import android.graphics.RectF
import android.os.Bundle
import android.util.Size
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.ixsafen.android.sdk.capture.R
import com.ixsafen.android.sdk.capture.common.SdkController
import com.ixsafen.android.sdk.capture.component.active.video.capture.data.mapper.util.ThrowableToErrorMessageMapper
import com.ixsafen.android.sdk.capture.component.active.video.capture.data.repository.ActiveVideoCaptureRepository
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.view.AutoFitSurfaceView
import com.ixsafen.android.sdk.capture.component.document.internal.utils.viewModels
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import com.ixsafen.android.sdk.capture.ui.CaptureType
import com.ixsafen.android.sdk.capture.ui.camera.OverlayMetrics
import com.ixsafen.android.sdk.capture.ui.camera.OverlayView
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.io.File
import javax.inject.Provider

/**
 * The face video step: the front camera's preview under the face oval, the view model's
 * guidance, then the upload of the recorded video. It ends with a fragment result under its
 * request key: the uploaded media's id (RESULT_MEDIA_ID) or the error's message (RESULT_ERROR).
 */
internal class ActiveVideoCaptureFragment : Fragment(R.layout.ixsafen_fragment_avc) {

    /**
     * Nothing in this class assigns these lateinit fields, so they must be filled before
     * onViewCreated reads them; an unset one throws on its first read.
     */
    lateinit var viewModelFactory: ViewModelProvider.Factory
    lateinit var repository: ActiveVideoCaptureRepository
    lateinit var errorMessageMapper: ThrowableToErrorMessageMapper
    lateinit var schedulersProvider: SchedulersProvider

    /**
     * The camera's preview size, which the preview keeps the aspect of; it fails with an
     * IllegalStateException on a device without a front camera.
     */
    lateinit var previewSizeProvider: Provider<Size>

    /** The SDK token that the upload is authorized by. */
    val sdkToken: String?
        get() = requireArguments().getString(KEY_SDK_TOKEN)

    /**
     * Made on first read with viewModelFactory and kept by the fragment's view model store, so the
     * same instance, and with it the camera, outlives a re-created view.
     */
    private val viewModel: ActiveVideoCaptureViewModelImpl by viewModels { viewModelFactory }
    private val disposables = CompositeDisposable()
    /**
     * The camera needs both the ready surface and the oval, and their callbacks can come in either
     * order, so each callback records its part here and then calls startWhenReady.
     */
    private var surfaceReady = false
    private var oval: RectF? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Injection happens here, ahead of any view callback that uses the lateinit fields.
        SdkController.getInstance().getSdkComponent().inject(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reading the size first means a device without a front camera ends the step with the
        // camera-unavailable error before any view is set up or any subscription made.
        val previewSize = try {
            previewSizeProvider.get()
        } catch (e: IllegalStateException) {
            finishWith(bundleOf(RESULT_ERROR to getString(R.string.ixsafen_generic_error_camera_unavailable)))
            return
        }
        val preview = view.findViewById<AutoFitSurfaceView>(R.id.avcPreview)
        val overlay = view.findViewById<OverlayView>(R.id.avcOverlay)
        val instruction = view.findViewById<TextView>(R.id.avcInstruction)
        requireActivity().setTitle(R.string.ixsafen_avc_title)
        // The overlay's visibleCaptureRect becomes the oval that the view model measures faces
        // against, in the overlay's pixels.
        overlay.setUp(CaptureType.FACE, object : OverlayView.Listener {
            override fun onOverlayMetrics(overlayMetrics: OverlayMetrics) {
                oval = overlayMetrics.visibleCaptureRect
                startWhenReady(preview, overlay)
            }
        })
        // The lambda runs once the preview's surface exists, so preview.holder.surface is valid by
        // the time startWhenReady reads it.
        preview.setup(previewSize) {
            surfaceReady = true
            startWhenReady(preview, overlay)
        }
        // viewState sits on a BehaviorSubject with distinctUntilChanged, so a new subscription
        // gets the current state at once and repeated equal states don't reset the text.
        disposables.add(viewModel.viewState.subscribe { state ->
            when (state) {
                is ActiveVideoCaptureViewModelImpl.ViewState.Positioning -> instruction.setText(state.feedback)
                is ActiveVideoCaptureViewModelImpl.ViewState.Recording -> instruction.setText(state.instruction)
                is ActiveVideoCaptureViewModelImpl.ViewState.Recorded -> {
                    instruction.setText(R.string.ixsafen_avc_uploading)
                    // The upload is held by this view's disposables, so leaving the view cancels
                    // it before any result is set.
                    upload(state.video)
                }
                is ActiveVideoCaptureViewModelImpl.ViewState.Error -> finishWith(bundleOf(RESULT_ERROR to state.message))
            }
        })
    }

    /**
     * The camera starts once the preview's surface is there and the oval laid out; the
     * preview shows the frames centred over the overlay's area.
     */
    private fun startWhenReady(preview: AutoFitSurfaceView, overlay: View) {
        // Returns until both the oval is known and the surface is ready; the second of the two
        // callbacks starts the camera.
        val oval = oval ?: return
        if (!surfaceReady) return
        // The overlay's size is passed as the preview's because face bounds are mapped into the
        // same pixels as the oval. The file name carries the current time in milliseconds, so each
        // first start records into a new file in the app's files directory.
        viewModel.start(
            preview.holder.surface, overlay.width, overlay.height, oval,
            File(requireContext().filesDir, "$VIDEO_PREFIX${System.currentTimeMillis()}.mp4")
        )
    }

    private fun upload(video: File) {
        // Subscribes on the io scheduler and observes on ui, so finishWith reaches the fragment
        // manager on the main thread; success gives the media id, and failure gives the mapped
        // message.
        disposables.add(
            repository.upload(video)
                .subscribeOn(schedulersProvider.io)
                .observeOn(schedulersProvider.ui)
                .subscribe(
                    { finishWith(bundleOf(RESULT_MEDIA_ID to it.mediaId)) },
                    { finishWith(bundleOf(RESULT_ERROR to errorMessageMapper.map(it))) }
                )
        )
    }

    private fun finishWith(result: Bundle) {
        // The request key comes from createInstance; the !! throws if the fragment was built
        // without it.
        parentFragmentManager.setFragmentResult(requireArguments().getString(KEY_REQUEST)!!, result)
    }

    override fun onDestroyView() {
        // Stops the view-state subscription and any upload in flight; the view model keeps the
        // camera until it is cleared.
        disposables.clear()
        super.onDestroyView()
    }

    companion object {
        /**
         * Result bundle keys: a caller listening under the request key finds exactly one of these
         * two in each result.
         */
        const val RESULT_MEDIA_ID = "ixsafen_avc_media_id"
        const val RESULT_ERROR = "ixsafen_avc_error"
        private const val KEY_REQUEST = "ixsafen_avc_request_key"
        private const val KEY_SDK_TOKEN = "ixsafen_avc_sdk_token"
        private const val VIDEO_PREFIX = "IXSAFEN_AVC_"

        /**
         * finishWith sets the result under requestKey; sdkToken may be null and is read back
         * through the sdkToken property.
         */
        fun createInstance(requestKey: String, sdkToken: String?) = ActiveVideoCaptureFragment().apply {
            arguments = bundleOf(KEY_REQUEST to requestKey, KEY_SDK_TOKEN to sdkToken)
        }
    }
}
