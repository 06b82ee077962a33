/*
 * Supplies FaceOnDocumentDetector objects, a new one on each get(), from a single factory instance
 * that every create() call returns.
 */
package com.ixsafen.android.sdk.capture.detector.face;

import dagger.internal.Factory;

public final class FaceOnDocumentDetector_Factory implements Factory<FaceOnDocumentDetector> {
  @Override
  public FaceOnDocumentDetector get() {
    return newInstance();
  }

  public static FaceOnDocumentDetector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * A static path that does not need the factory instance; get() delegates here.
   */
  public static FaceOnDocumentDetector newInstance() {
    return new FaceOnDocumentDetector();
  }

  private static final class InstanceHolder {
    private static final FaceOnDocumentDetector_Factory INSTANCE = new FaceOnDocumentDetector_Factory();
  }
}
