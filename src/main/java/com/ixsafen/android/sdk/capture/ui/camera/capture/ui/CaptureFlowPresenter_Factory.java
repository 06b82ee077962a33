/*
 * Dagger factory for CaptureFlowPresenter. It holds providers for the liveness interactor, the
 * image utilities and the schedulers. The constructor and create() only store these providers.
 * Each get() call resolves all three providers and passes the results to newInstance(), which
 * calls the presenter's constructor.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui;

import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import com.ixsafen.android.sdk.capture.ui.camera.liveness.LivenessInteractor;
import com.ixsafen.android.sdk.capture.utils.ImageUtils;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class CaptureFlowPresenter_Factory implements Factory<CaptureFlowPresenter> {
  /**
   * Like the other two providers, this field is final and is only read inside get(), so the
   * factory never caches a resolved interactor.
   */
  private final Provider<LivenessInteractor> livenessInteractorProvider;

  private final Provider<ImageUtils> imageUtilsProvider;

  private final Provider<SchedulersProvider> schedulersProvider;

  public CaptureFlowPresenter_Factory(
      Provider<LivenessInteractor> livenessInteractorProvider,
      Provider<ImageUtils> imageUtilsProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    this.livenessInteractorProvider = livenessInteractorProvider;
    this.imageUtilsProvider = imageUtilsProvider;
    this.schedulersProvider = schedulersProvider;
  }

  public static CaptureFlowPresenter_Factory create(
      Provider<LivenessInteractor> livenessInteractorProvider,
      Provider<ImageUtils> imageUtilsProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    return new CaptureFlowPresenter_Factory(livenessInteractorProvider, imageUtilsProvider, schedulersProvider);
  }

  /**
   * Usable without the providers, for example when a caller already holds the interactor, the
   * image utilities and the schedulers. The argument order matches the presenter's constructor.
   */
  public static CaptureFlowPresenter newInstance(LivenessInteractor livenessInteractor,
      ImageUtils imageUtils, SchedulersProvider schedulersProvider) {
    return new CaptureFlowPresenter(livenessInteractor, imageUtils, schedulersProvider);
  }

  @Override
  public CaptureFlowPresenter get() {
    // A new presenter is built on every call. The three dependencies are taken from their
    // providers in order: liveness interactor, image utilities, then schedulers.
    return newInstance(livenessInteractorProvider.get(), imageUtilsProvider.get(), schedulersProvider.get());
  }
}
