/*
 * Creates a FaceDetectorImpl for Dagger from a CameraRotationUtil and a SchedulersProvider. Each
 * get() reads both from their providers, rotation utility first, and passes them to the detector's
 * constructor.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector;

import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.CameraRotationUtil;
import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class FaceDetectorImpl_Factory implements Factory<FaceDetectorImpl> {
    private final Provider<CameraRotationUtil> rotationUtilProvider;
    /**
     * This field is a Provider whose product is itself a SchedulersProvider, so it must be
     * unwrapped with get() before the detector can use it.
     */
    private final Provider<SchedulersProvider> schedulersProvider;

    public FaceDetectorImpl_Factory(Provider<CameraRotationUtil> provider, Provider<SchedulersProvider> provider2) {
        this.rotationUtilProvider = provider;
        this.schedulersProvider = provider2;
    }

    public static FaceDetectorImpl_Factory create(Provider<CameraRotationUtil> provider, Provider<SchedulersProvider> provider2) {
        return new FaceDetectorImpl_Factory(provider, provider2);
    }

    /**
     * The parameter schedulersProvider2 is the resolved SchedulersProvider, not the Provider
     * stored in the similarly named field.
     */
    public static FaceDetectorImpl newInstance(CameraRotationUtil cameraRotationUtil, SchedulersProvider schedulersProvider2) {
        return new FaceDetectorImpl(cameraRotationUtil, schedulersProvider2);
    }

    @Override
    public FaceDetectorImpl get() {
        // Nothing is cached. Each call resolves both dependencies again and returns a new
        // FaceDetectorImpl, unless a scoped provider wraps this factory.
        return newInstance(this.rotationUtilProvider.get(), this.schedulersProvider.get());
    }
}
