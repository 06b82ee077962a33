/*
 * Supplies BarcodeDetector instances, each made with the no-argument constructor, from one shared
 * factory.
 */
package com.ixsafen.android.sdk.capture.detector.barcode;

import dagger.internal.Factory;

public final class BarcodeDetector_Factory implements Factory<BarcodeDetector> {
  @Override
  public BarcodeDetector get() {
    return newInstance();
  }

  public static BarcodeDetector_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static BarcodeDetector newInstance() {
    return new BarcodeDetector();
  }

  /**
   * INSTANCE is built once, the first time create() accesses this class.
   */
  private static final class InstanceHolder {
    private static final BarcodeDetector_Factory INSTANCE = new BarcodeDetector_Factory();
  }
}
