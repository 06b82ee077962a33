/*
 * Dagger factory for DocumentLivenessService, built from the API service and a schedulers
 * provider. The providers given to create() or the constructor are kept unchanged. Each get()
 * resolves both of them and forwards the values to newInstance(), which builds a new service.
 */
package com.ixsafen.android.sdk.capture.ui.camera.document.liveness;

import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import com.ixsafen.android.sdk.capture.network.IxsafenApiService;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class DocumentLivenessService_Factory implements Factory<DocumentLivenessService> {
  /**
   * Read only inside get(), this provider is consulted again for every service built. Whether
   * services share one IxsafenApiService is decided by that binding.
   */
  private final Provider<IxsafenApiService> apiServiceProvider;

  private final Provider<SchedulersProvider> schedulersProvider;

  public DocumentLivenessService_Factory(
      Provider<IxsafenApiService> apiServiceProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    this.apiServiceProvider = apiServiceProvider;
    this.schedulersProvider = schedulersProvider;
  }

  public static DocumentLivenessService_Factory create(
      Provider<IxsafenApiService> apiServiceProvider,
      Provider<SchedulersProvider> schedulersProvider) {
    return new DocumentLivenessService_Factory(apiServiceProvider, schedulersProvider);
  }

  /**
   * Direct construction path with the same argument order as the service's constructor, useful
   * when the API service and schedulers are already at hand.
   */
  public static DocumentLivenessService newInstance(IxsafenApiService apiService,
      SchedulersProvider schedulersProvider) {
    return new DocumentLivenessService(apiService, schedulersProvider);
  }

  @Override
  public DocumentLivenessService get() {
    // Each call builds a distinct service. The API service is resolved before the schedulers
    // provider.
    return newInstance(apiServiceProvider.get(), schedulersProvider.get());
  }
}
