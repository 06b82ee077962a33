/*
 * Creates a FaceDetectorImageReaderImpl for Dagger from a SurfaceSizeProvider and a FaceDetector.
 * Both are obtained from their providers on each get() and passed to the constructor in that
 * order.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector;

import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.util.SurfaceSizeProvider;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class FaceDetectorImageReaderImpl_Factory implements Factory<FaceDetectorImageReaderImpl> {
    private final Provider<FaceDetector> faceDetectorProvider;
    /**
     * Despite its name, this field is a Provider of SurfaceSizeProvider rather than the
     * SurfaceSizeProvider itself. get() unwraps it once per call.
     */
    private final Provider<SurfaceSizeProvider> surfaceSizeProvider;

    public FaceDetectorImageReaderImpl_Factory(Provider<SurfaceSizeProvider> provider, Provider<FaceDetector> provider2) {
        this.surfaceSizeProvider = provider;
        this.faceDetectorProvider = provider2;
    }

    public static FaceDetectorImageReaderImpl_Factory create(Provider<SurfaceSizeProvider> provider, Provider<FaceDetector> provider2) {
        return new FaceDetectorImageReaderImpl_Factory(provider, provider2);
    }

    /**
     * In this static method, the parameter surfaceSizeProvider is the already resolved
     * SurfaceSizeProvider, not the Provider held by the field of the same name.
     */
    public static FaceDetectorImageReaderImpl newInstance(SurfaceSizeProvider surfaceSizeProvider, FaceDetector faceDetector) {
        return new FaceDetectorImageReaderImpl(surfaceSizeProvider, faceDetector);
    }

    @Override
    public FaceDetectorImageReaderImpl get() {
        // The surface size source is resolved before the detector, matching the constructor's
        // parameter order. Swapping the two calls would not compile.
        return newInstance(this.surfaceSizeProvider.get(), this.faceDetectorProvider.get());
    }
}
