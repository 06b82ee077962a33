/*
 * Dagger factory for MRZDetector, which needs no dependencies: create() hands back one shared
 * factory object, while get() and newInstance() build a fresh detector on every call.
 */
package com.ixsafen.android.sdk.capture.detector.mrz;

import dagger.internal.Factory;

public final class MRZDetector_Factory implements Factory<MRZDetector> {
  public static MRZDetector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static MRZDetector newInstance() {
    return new MRZDetector();
  }

  @Override
  public MRZDetector get() {
    return newInstance();
  }

  private static final class InstanceHolder {
    /**
     * The holder idiom defers building this single factory until create() first reads INSTANCE,
     * and JVM class initialisation makes that one-time setup thread-safe without locks.
     */
    private static final MRZDetector_Factory INSTANCE = new MRZDetector_Factory();
  }
}
