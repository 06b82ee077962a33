/*
 * Supplies CameraCharacteristics to the active video capture fragment. It takes a CameraWrapper
 * from the held provider and asks the module's companion to derive the characteristics from it.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.di.activeVideoCaptureFragment;

import android.hardware.camera2.CameraCharacteristics;

import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.CameraWrapper;
import javax.inject.Provider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ActiveVideoCaptureFragmentModule_Companion_ProvideCameraCharacteristicsFactory implements Factory<CameraCharacteristics> {
    private final Provider<CameraWrapper> cameraWrapperProvider;

    public ActiveVideoCaptureFragmentModule_Companion_ProvideCameraCharacteristicsFactory(Provider<CameraWrapper> provider) {
        this.cameraWrapperProvider = provider;
    }

    public static ActiveVideoCaptureFragmentModule_Companion_ProvideCameraCharacteristicsFactory create(Provider<CameraWrapper> provider) {
        return new ActiveVideoCaptureFragmentModule_Companion_ProvideCameraCharacteristicsFactory(provider);
    }

    public static CameraCharacteristics provideCameraCharacteristics(CameraWrapper cameraWrapper) {
        // Preconditions.checkNotNull makes a null result from the module method fail here with a
        // NullPointerException, so a null is never injected into a non-nullable binding.
        return Preconditions.checkNotNull(ActiveVideoCaptureFragmentModule.INSTANCE.provideCameraCharacteristics(cameraWrapper));
    }

    @Override
    public CameraCharacteristics get() {
        // Nothing is cached. Each get() obtains a CameraWrapper and runs the module method again,
        // unless a scoped provider wraps this factory.
        return provideCameraCharacteristics(this.cameraWrapperProvider.get());
    }
}
