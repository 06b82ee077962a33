/*
 * Dagger factory for CaptureInfoPresenter, which needs no dependencies. A single factory object is
 * shared, and each get() returns a new presenter.
 */
package com.ixsafen.android.sdk.capture.ui.camera.capture.ui.flowscreen;

import dagger.internal.Factory;

public final class CaptureInfoPresenter_Factory implements Factory<CaptureInfoPresenter> {
  public static CaptureInfoPresenter_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CaptureInfoPresenter newInstance() {
    return new CaptureInfoPresenter();
  }

  @Override
  public CaptureInfoPresenter get() {
    return newInstance();
  }

  /**
   * The holder class is loaded only when INSTANCE is first read, which postpones building the
   * shared factory until create() is called.
   */
  private static final class InstanceHolder {
    private static final CaptureInfoPresenter_Factory INSTANCE = new CaptureInfoPresenter_Factory();
  }
}
