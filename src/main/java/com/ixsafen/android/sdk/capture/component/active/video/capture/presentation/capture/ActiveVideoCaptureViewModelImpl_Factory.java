/*
 * Builds an ActiveVideoCaptureViewModelImpl from ten collaborators, each supplied through its own
 * javax.inject Provider. The providers are passed in once, through the constructor or create, and
 * are not resolved at that point. Each get() pulls one value from every provider and hands them to
 * newInstance, which calls the view model constructor with the arguments in the same order.
 * AvcTimer_Factory and ToFaceAlignmentFeedbackMapper_Factory in this package implement Dagger's
 * Factory, which extends Provider, so they can serve as two of these inputs. The FaceDetector used
 * here is imported from the camera facedetector package, which is not the detector.face class
 * built by FaceDetector_Factory.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture;

import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.IxsafenCameraController;
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector.FaceDetector;
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.view.OvalRect;
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.HeadTurnGuidanceViewModel;
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.ToFaceAlignmentMapper;
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.viewmodel.ToPreviewCoordinatesTransformer;
import com.ixsafen.android.sdk.capture.internal.analytics.inhouse.IxsafenAnalytics;
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class ActiveVideoCaptureViewModelImpl_Factory implements Factory<ActiveVideoCaptureViewModelImpl> {
  /**
   * There is one final provider field per view model dependency. The constructor only stores them,
   * and they are queried only inside get().
   */
  private final Provider<OvalRect> ovalRectProvider;

  private final Provider<FaceDetector> faceDetectorProvider;

  private final Provider<IxsafenCameraController> cameraControllerProvider;

  private final Provider<AvcTimer> faceAlignmentTimerProvider;

  private final Provider<HeadTurnGuidanceViewModel> headTurnGuidanceViewModelProvider;

  private final Provider<ToPreviewCoordinatesTransformer> toPreviewCoordinatesTransformerProvider;

  private final Provider<ToFaceAlignmentMapper> toFaceAlignmentMapperProvider;

  private final Provider<ToFaceAlignmentFeedbackMapper> toFaceAlignmentFeedbackMapperProvider;

  private final Provider<IxsafenAnalytics> analyticsProvider;

  private final Provider<SchedulersProvider> schedulersProvider;

  /**
   * Stores the providers exactly as given, without null checks. A null provider is noticed only
   * later, when get() dereferences it and a NullPointerException is thrown.
   */
  public ActiveVideoCaptureViewModelImpl_Factory(Provider<OvalRect> ovalRectProvider,
      Provider<FaceDetector> faceDetectorProvider,
      Provider<IxsafenCameraController> cameraControllerProvider,
      Provider<AvcTimer> faceAlignmentTimerProvider,
      Provider<HeadTurnGuidanceViewModel> headTurnGuidanceViewModelProvider,
      Provider<ToPreviewCoordinatesTransformer> toPreviewCoordinatesTransformerProvider,
      Provider<ToFaceAlignmentMapper> toFaceAlignmentMapperProvider,
      Provider<ToFaceAlignmentFeedbackMapper> toFaceAlignmentFeedbackMapperProvider,
      Provider<IxsafenAnalytics> analyticsProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    this.ovalRectProvider = ovalRectProvider;
    this.faceDetectorProvider = faceDetectorProvider;
    this.cameraControllerProvider = cameraControllerProvider;
    this.faceAlignmentTimerProvider = faceAlignmentTimerProvider;
    this.headTurnGuidanceViewModelProvider = headTurnGuidanceViewModelProvider;
    this.toPreviewCoordinatesTransformerProvider = toPreviewCoordinatesTransformerProvider;
    this.toFaceAlignmentMapperProvider = toFaceAlignmentMapperProvider;
    this.toFaceAlignmentFeedbackMapperProvider = toFaceAlignmentFeedbackMapperProvider;
    this.analyticsProvider = analyticsProvider;
    this.schedulersProvider = schedulersProvider;
  }

  @Override
  public ActiveVideoCaptureViewModelImpl get() {
    // Java evaluates arguments left to right, so each provider is queried once per call, in field
    // order. If one provider throws, the later ones are not queried and no view model is built.
    // Every call produces a new view model, but whether its dependencies are new or shared is up
    // to the providers.
    return newInstance(ovalRectProvider.get(), faceDetectorProvider.get(),
        cameraControllerProvider.get(), faceAlignmentTimerProvider.get(), headTurnGuidanceViewModelProvider.get(), toPreviewCoordinatesTransformerProvider.get(), toFaceAlignmentMapperProvider.get(), toFaceAlignmentFeedbackMapperProvider.get(), analyticsProvider.get(), schedulersProvider.get());
  }

  /**
   * This is the static counterpart of the constructor. Unlike the no-argument factories in this
   * package, it returns a new factory on every call rather than a shared one.
   */
  public static ActiveVideoCaptureViewModelImpl_Factory create(
      Provider<OvalRect> ovalRectProvider, Provider<FaceDetector> faceDetectorProvider,
      Provider<IxsafenCameraController> cameraControllerProvider,
      Provider<AvcTimer> faceAlignmentTimerProvider,
      Provider<HeadTurnGuidanceViewModel> headTurnGuidanceViewModelProvider,
      Provider<ToPreviewCoordinatesTransformer> toPreviewCoordinatesTransformerProvider,
      Provider<ToFaceAlignmentMapper> toFaceAlignmentMapperProvider,
      Provider<ToFaceAlignmentFeedbackMapper> toFaceAlignmentFeedbackMapperProvider,
      Provider<IxsafenAnalytics> analyticsProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    return new ActiveVideoCaptureViewModelImpl_Factory(ovalRectProvider, faceDetectorProvider, cameraControllerProvider, faceAlignmentTimerProvider, headTurnGuidanceViewModelProvider, toPreviewCoordinatesTransformerProvider, toFaceAlignmentMapperProvider, toFaceAlignmentFeedbackMapperProvider, analyticsProvider, schedulersProvider);
  }

  /**
   * Builds the view model from values that are already resolved, without going through the
   * providers. get() also routes through this method, so both paths construct the view model the
   * same way.
   */
  public static ActiveVideoCaptureViewModelImpl newInstance(OvalRect ovalRect,
      FaceDetector faceDetector, IxsafenCameraController cameraController,
      AvcTimer faceAlignmentTimer, HeadTurnGuidanceViewModel headTurnGuidanceViewModel,
      ToPreviewCoordinatesTransformer toPreviewCoordinatesTransformer,
      ToFaceAlignmentMapper toFaceAlignmentMapper,
      ToFaceAlignmentFeedbackMapper toFaceAlignmentFeedbackMapper, IxsafenAnalytics analytics,
      SchedulersProvider schedulersProvider) {
    return new ActiveVideoCaptureViewModelImpl(ovalRect, faceDetector, cameraController, faceAlignmentTimer, headTurnGuidanceViewModel, toPreviewCoordinatesTransformer, toFaceAlignmentMapper, toFaceAlignmentFeedbackMapper, analytics, schedulersProvider);
  }
}
