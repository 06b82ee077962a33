/*
 * Dagger factory that builds RectangleDetector from a transformer and a schedulers provider. The
 * providers are captured once at construction, and each get() asks both for a value and passes
 * them to newInstance(). newInstance() can also be called directly with ready-made dependencies,
 * bypassing the providers entirely.
 */
package com.ixsafen.android.sdk.capture.detector.rectangle;

import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class RectangleDetector_Factory implements Factory<RectangleDetector> {
  /**
   * Providers are resolved only inside get(), not here, so the binding behind each one decides
   * whether successive detectors share a transformer or get their own.
   */
  private final Provider<RectangleTransformer> transformerProvider;

  private final Provider<SchedulersProvider> schedulersProvider;

  public RectangleDetector_Factory(
      Provider<RectangleTransformer> transformerProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    this.transformerProvider = transformerProvider;
    this.schedulersProvider = schedulersProvider;
  }

  public static RectangleDetector_Factory create(
      Provider<RectangleTransformer> transformerProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    return new RectangleDetector_Factory(transformerProvider, schedulersProvider);
  }

  public static RectangleDetector newInstance(RectangleTransformer transformer,
      SchedulersProvider schedulersProvider) {
    return new RectangleDetector(transformer, schedulersProvider);
  }

  @Override
  public RectangleDetector get() {
    // The transformer is fetched before the schedulers provider; this is the same order as the
    // RectangleDetector constructor's parameters.
    return newInstance(transformerProvider.get(), schedulersProvider.get());
  }
}
