/*
 * Dagger factory for CaptureFragmentPresenter, which is built from a native detector, a document
 * auto-capture helper and a schedulers provider. The factory keeps the three providers passed to
 * create() or to the constructor. On each get() it resolves them in that order and hands the
 * results to newInstance(), which calls the presenter's constructor directly.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen;

import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import com.ixsafen.android.sdk.capture.native_detector.NativeDetector;
import com.ixsafen.android.sdk.capture.ui.camera.util.DocumentAutoCaptureHelper;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class CaptureFragmentPresenter_Factory implements Factory<CaptureFragmentPresenter> {
  /**
   * Only get() reads the stored providers, and it reads each one afresh on every call. Whether
   * presenters share a NativeDetector therefore depends on how that binding is scoped.
   */
  private final Provider<NativeDetector> nativeDetectorProvider;

  private final Provider<DocumentAutoCaptureHelper> autocaptureHelperProvider;

  private final Provider<SchedulersProvider> schedulersProvider;

  public CaptureFragmentPresenter_Factory(
      Provider<NativeDetector> nativeDetectorProvider,
      Provider<DocumentAutoCaptureHelper> autocaptureHelperProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    this.nativeDetectorProvider = nativeDetectorProvider;
    this.autocaptureHelperProvider = autocaptureHelperProvider;
    this.schedulersProvider = schedulersProvider;
  }

  public static CaptureFragmentPresenter_Factory create(
      Provider<NativeDetector> nativeDetectorProvider,
      Provider<DocumentAutoCaptureHelper> autocaptureHelperProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    return new CaptureFragmentPresenter_Factory(nativeDetectorProvider, autocaptureHelperProvider, schedulersProvider);
  }

  /**
   * This bypasses the providers altogether, so a caller can supply a prepared or substitute
   * detector, helper and schedulers when building a presenter by hand.
   */
  public static CaptureFragmentPresenter newInstance(NativeDetector nativeDetector,
      DocumentAutoCaptureHelper autocaptureHelper, SchedulersProvider schedulersProvider) {
    return new CaptureFragmentPresenter(nativeDetector, autocaptureHelper, schedulersProvider);
  }

  @Override
  public CaptureFragmentPresenter get() {
    // Each call yields a separate CaptureFragmentPresenter. Its dependencies are fetched in the
    // order detector, auto-capture helper, schedulers, which matches the constructor.
    return newInstance(nativeDetectorProvider.get(), autocaptureHelperProvider.get(), schedulersProvider.get());
  }
}
