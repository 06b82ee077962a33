/*
 * Supplies a DeviceMetadataProvider for document capture, built from an Android Context and a
 * UuidProvider. Both inputs are fetched from their providers each time get() runs.
 */
package com.ixsafen.android.sdk.capture.component.document.internal.di;

import android.content.Context;

import com.ixsafen.android.sdk.capture.utils.DeviceMetadataProvider;
import com.ixsafen.android.sdk.capture.utils.UuidProvider;
import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Delegates to the module's companion method and rejects a null result through Preconditions.checkNotNullFromProvides
 * before handing it out.
 */
public final class DocumentCaptureModule_Companion_ProvidesDeviceMetadataProvider$ixsafen_capture_sdk_core_releaseFactory implements Factory<DeviceMetadataProvider> {
  /**
   * Providers for the two inputs of the companion method, held unresolved until get() is called.
   */
  private final Provider<Context> contextProvider;

  private final Provider<UuidProvider> uuidProvider;

  public DocumentCaptureModule_Companion_ProvidesDeviceMetadataProvider$ixsafen_capture_sdk_core_releaseFactory(
      Provider<Context> contextProvider, Provider<UuidProvider> uuidProvider) {
    this.contextProvider = contextProvider;
    this.uuidProvider = uuidProvider;
  }

  @Override
  public DeviceMetadataProvider get() {
    // Resolves the Context first and the UuidProvider second, then routes through the static
    // method so that the null check also applies on this path.
    return providesDeviceMetadataProvider$ixsafen_capture_sdk_core_release(contextProvider.get(), uuidProvider.get());
  }

  /**
   * Returns a new factory on each call; the two providers are stored without any checks.
   */
  public static DocumentCaptureModule_Companion_ProvidesDeviceMetadataProvider$ixsafen_capture_sdk_core_releaseFactory create(
      Provider<Context> contextProvider, Provider<UuidProvider> uuidProvider) {
    return new DocumentCaptureModule_Companion_ProvidesDeviceMetadataProvider$ixsafen_capture_sdk_core_releaseFactory(contextProvider, uuidProvider);
  }

  /**
   * Callers that already hold resolved values can use this static entry directly. If the companion
   * method returns null, checkNotNullFromProvides throws a NullPointerException instead of
   * returning.
   */
  public static DeviceMetadataProvider providesDeviceMetadataProvider$ixsafen_capture_sdk_core_release(
      Context context, UuidProvider uuidProvider) {
    return Preconditions.checkNotNullFromProvides(DocumentCaptureModule.Companion.providesDeviceMetadataProvider$ixsafen_capture_sdk_core_release(context, uuidProvider));
  }
}
