/*
 * Supplies detector.face FaceDetector objects through one shared factory. Both get() and
 * newInstance call the no-argument constructor.
 */
package com.ixsafen.android.sdk.capture.detector.face;

import dagger.internal.Factory;

public final class FaceDetector_Factory implements Factory<FaceDetector> {
  @Override
  public FaceDetector get() {
    return newInstance();
  }

  public static FaceDetector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FaceDetector newInstance() {
    return new FaceDetector();
  }

  /**
   * Created lazily, the first time create() touches this class.
   */
  private static final class InstanceHolder {
    private static final FaceDetector_Factory INSTANCE = new FaceDetector_Factory();
  }
}
