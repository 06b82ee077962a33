/*
 * Builds the capture SDK's long-lived objects once and wires screens by setting their fields. The
 * schedulers, screen tracker and supported documents repository live as long as the component and
 * are shared by every selection view model it makes. For the face video screen, each inject builds
 * one camera wrapper and hands it to the generated factories through lambdas, so the camera
 * characteristics, surface sizes, rotation and controller all read the same camera. Each inject
 * must run while the fragment is attached, since requireContext and requireActivity throw
 * otherwise.
 */
package com.ixsafen.android.sdk.capture.common

import com.ixsafen.android.sdk.capture.DocumentType
import com.ixsafen.android.sdk.capture.component.active.video.capture.data.mapper.util.ThrowableToErrorMessageMapper_Factory
import com.ixsafen.android.sdk.capture.component.active.video.capture.data.repository.ActiveVideoCaptureRepository
import com.ixsafen.android.sdk.capture.component.active.video.capture.di.activeVideoCaptureFragment.ActiveVideoCaptureFragmentModule_Companion_ProvideCameraCharacteristicsFactory
import com.ixsafen.android.sdk.capture.component.active.video.capture.di.host.AVCHostModule_Companion_ProvideActiveVideoCaptureApiFactory
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.CameraWrapperImpl_Factory
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.IxsafenCameraControllerImpl_Factory
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector.FaceDetectorImageReaderImpl_Factory
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector.FaceDetectorImpl_Factory
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.RecorderWrapper
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.persistentsurface.IsPersistentSurfaceSupportedUseCase
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.persistentsurface.LocalPersistentRecorderSurfaceRepository
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.CameraRotationUtil
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.SurfaceSizeProvider
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.util.DeviceUtils
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.view.OvalRect
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.HeadTurnGuidanceViewModel
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.ToFaceAlignmentMapper
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.ToPreviewCoordinatesTransformer
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture.ActiveVideoCaptureFragment
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture.ActiveVideoCaptureViewModelImpl_Factory
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture.AvcTimer_Factory
import com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture.ToFaceAlignmentFeedbackMapper_Factory
import com.ixsafen.android.sdk.capture.component.document.internal.di.`DocumentCaptureModule_Companion_ProvidesDeviceMetadataProvider$ixsafen_capture_sdk_core_releaseFactory` as DeviceMetadataProviderFactory
import com.ixsafen.android.sdk.capture.component.document.internal.di.DocumentCaptureModule_Companion_ProvidesGsonFactory
import com.ixsafen.android.sdk.capture.component.document.internal.utils.createViewModelFactory
import com.ixsafen.android.sdk.capture.utils.RawResourceReader
import com.ixsafen.android.sdk.capture.utils.UuidProvider
import com.ixsafen.api.client.IxsafenFetcher
import javax.inject.Provider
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

    /**
     * One instance for the component's life, handed to the selection view models, the video
     * fragment, its face detector, timer and view model alike.
     */
    val schedulersProvider = SchedulersProvider()

    /**
     * One tracker, and so one IxsafenAnalytics, serves every selection view model; the video view
     * model gets its own IxsafenAnalytics from the factory below.
     */
    private val screenTracker = ScreenTracker(IxsafenAnalytics())

    /**
     * Shared by every selection view model this component makes, so they all read the same
     * repository.
     */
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
        // A new factory object on each inject; it captures the component's shared objects, so only
        // countryCode and displayedDocumentTypes differ from one view model to the next.
        fragment.factory = object : DocumentSelectionViewModel.Factory {
            override fun create(countryCode: CountryCode, displayedDocumentTypes: List<DocumentType>) =
                DocumentSelectionViewModel(
                    screenTracker, supportedDocumentsRepository, schedulersProvider, countryCode, displayedDocumentTypes
                )
        }
    }

    /**
     * Sets up the face video step through the SDK's factories: the front camera, the face
     * detector on its frames, the recorder, the view model that guides the member, and the
     * upload to the capture server under the fragment's SDK token. The view model's parts are
     * made when the fragment first reads it.
     */
    fun inject(fragment: ActiveVideoCaptureFragment) {
        // The application context, not the fragment's, is what the providers below capture, so
        // they keep no reference to the activity.
        val context = fragment.requireContext().applicationContext
        // One Gson shared by the error mapper, the fetcher and the repository, so all of them read
        // and write JSON the same way.
        val gson = DocumentCaptureModule_Companion_ProvidesGsonFactory.create().get()
        // Built once here; every later lambda returns this same instance, so no second camera
        // wrapper is made for this fragment.
        val cameraWrapper = CameraWrapperImpl_Factory.create { context }.get()
        // Kept as a provider: each consumer below reads the characteristics through get() when it
        // needs them.
        val characteristics = ActiveVideoCaptureFragmentModule_Companion_ProvideCameraCharacteristicsFactory.create { cameraWrapper }
        // A new SurfaceSizeProvider on each get(); it serves both the preview size and the face
        // detector's reader.
        val surfaceSizes = Provider { SurfaceSizeProvider(characteristics.get()) }
        // Read from the activity now and captured by the face detector's rotation provider below.
        val display = fragment.requireActivity().windowManager.defaultDisplay
        // Evaluated lazily: the video size is worked out only when the fragment calls get().
        fragment.previewSizeProvider = Provider { surfaceSizes.get().getVideoSize() }
        fragment.schedulersProvider = schedulersProvider
        fragment.errorMessageMapper = ThrowableToErrorMessageMapper_Factory.create({ gson }, { context.resources }).get()
        // The fetcher's lambda reads fragment.sdkToken when the API factory invokes it, so the
        // token has to be set on the fragment by then; device metadata gets a fresh UuidProvider.
        fragment.repository = ActiveVideoCaptureRepository(
            AVCHostModule_Companion_ProvideActiveVideoCaptureApiFactory.create { IxsafenFetcher(fragment.sdkToken, gson) }.get(),
            DeviceMetadataProviderFactory.create({ context }, { UuidProvider() }).get(),
            gson
        )
        // Each run of this block builds a new face detector, controller and view model, all over
        // the single camera wrapper made above.
        fragment.viewModelFactory = createViewModelFactory {
            // The same faceDetector goes to the reader factory and to the view model, so the
            // frames the reader feeds in produce the results the view model observes.
            val faceDetector = FaceDetectorImpl_Factory.create(
                { CameraRotationUtil(characteristics.get(), display) }, { schedulersProvider }
            ).get()
            // The controller gets a new RecorderWrapper and its own reader over surfaceSizes, but
            // the shared cameraWrapper.
            val cameraController = IxsafenCameraControllerImpl_Factory.create(
                { cameraWrapper },
                { RecorderWrapper() },
                { FaceDetectorImageReaderImpl_Factory.create(surfaceSizes) { faceDetector }.get() },
                {
                    // Built per controller from the raw resource reader and DeviceUtils; the
                    // controller asks it at each start whether to make a persistent surface.
                    IsPersistentSurfaceSupportedUseCase(
                        LocalPersistentRecorderSurfaceRepository(RawResourceReader(context.resources)), DeviceUtils()
                    )
                }
            ).get()
            // The block's last expression, so this view model is what the factory returns;
            // AvcTimer and the feedback mapper go in as factories, the rest as lambdas over the
            // instances made above.
            ActiveVideoCaptureViewModelImpl_Factory.create(
                { OvalRect() },
                { faceDetector },
                { cameraController },
                AvcTimer_Factory.create { schedulersProvider },
                { HeadTurnGuidanceViewModel() },
                { ToPreviewCoordinatesTransformer() },
                { ToFaceAlignmentMapper() },
                ToFaceAlignmentFeedbackMapper_Factory.create(),
                { IxsafenAnalytics() },
                { schedulersProvider }
            ).get()
        }
    }
}
