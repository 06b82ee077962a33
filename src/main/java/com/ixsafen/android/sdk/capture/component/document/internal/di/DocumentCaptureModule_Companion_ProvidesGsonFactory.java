/*
 * Supplies the Gson defined by the document capture module companion, through one shared factory
 * that takes no inputs.
 */
package com.ixsafen.android.sdk.capture.component.document.internal.di;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Hands out whatever Gson the module companion builds, passed through Preconditions.checkNotNullFromProvides so a null is
 * never returned.
 */
public final class DocumentCaptureModule_Companion_ProvidesGsonFactory implements Factory<Gson> {
  @Override
  public Gson get() {
    return providesGson();
  }

  public static DocumentCaptureModule_Companion_ProvidesGsonFactory create() {
    // Always returns the same factory, which is created once when InstanceHolder is first
    // initialized.
    return InstanceHolder.INSTANCE;
  }

  /**
   * Runs on every get(). Whether the companion hands back a new Gson or a reused one is decided in
   * the companion, not here.
   */
  public static Gson providesGson() {
    return Preconditions.checkNotNullFromProvides(DocumentCaptureModule.Companion.providesGson());
  }

  private static final class InstanceHolder {
    private static final DocumentCaptureModule_Companion_ProvidesGsonFactory INSTANCE = new DocumentCaptureModule_Companion_ProvidesGsonFactory();
  }
}
