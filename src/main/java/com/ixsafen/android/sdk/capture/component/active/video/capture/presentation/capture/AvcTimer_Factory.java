/*
 * Creates an AvcTimer from a SchedulersProvider, which is fetched from its provider on each get().
 * The result can feed the faceAlignmentTimer input of ActiveVideoCaptureViewModelImpl_Factory.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture;

import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class AvcTimer_Factory implements Factory<AvcTimer> {
  private final Provider<SchedulersProvider> schedulersProvider;

  public AvcTimer_Factory(Provider<SchedulersProvider> schedulersProvider) {
    this.schedulersProvider = schedulersProvider;
  }

  @Override
  public AvcTimer get() {
    return newInstance(schedulersProvider.get());
  }

  public static AvcTimer_Factory create(Provider<SchedulersProvider> schedulersProvider) {
    return new AvcTimer_Factory(schedulersProvider);
  }

  /**
   * This is the direct construction path that get() also uses. It takes a SchedulersProvider that
   * has already been resolved.
   */
  public static AvcTimer newInstance(SchedulersProvider schedulersProvider) {
    return new AvcTimer(schedulersProvider);
  }
}
