/*
 * Supplies a new ToFaceAlignmentFeedbackMapper on each get(), from a single shared factory
 * instance that needs no inputs.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture;

import dagger.internal.Factory;

public final class ToFaceAlignmentFeedbackMapper_Factory implements Factory<ToFaceAlignmentFeedbackMapper> {
  @Override
  public ToFaceAlignmentFeedbackMapper get() {
    return newInstance();
  }

  public static ToFaceAlignmentFeedbackMapper_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ToFaceAlignmentFeedbackMapper newInstance() {
    return new ToFaceAlignmentFeedbackMapper();
  }

  /**
   * The JVM initializes this holder class, and with it INSTANCE, once, on the first create() call.
   * Every later create() returns that same factory.
   */
  private static final class InstanceHolder {
    private static final ToFaceAlignmentFeedbackMapper_Factory INSTANCE = new ToFaceAlignmentFeedbackMapper_Factory();
  }
}
