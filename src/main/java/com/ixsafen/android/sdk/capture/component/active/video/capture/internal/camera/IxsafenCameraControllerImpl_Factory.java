/*
 * Assembles an IxsafenCameraControllerImpl for Dagger from four collaborators: a camera wrapper, a
 * recorder wrapper, a face detector image reader and a use case that checks persistent surface
 * support. create stores the four providers, get() resolves all of them, and newInstance passes
 * them to the controller constructor in a fixed order.
 */
package com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera;

import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.facedetector.FaceDetectorImageReader;
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.RecorderWrapper;
import com.ixsafen.android.sdk.capture.component.active.video.capture.internal.camera.recorder.persistentsurface.IsPersistentSurfaceSupportedUseCase;
import javax.inject.Provider;

import dagger.internal.Factory;

public final class IxsafenCameraControllerImpl_Factory implements Factory<IxsafenCameraControllerImpl> {
    private final Provider<CameraWrapper> cameraWrapperProvider;
    private final Provider<FaceDetectorImageReader> faceDetectorImageReaderProvider;
    private final Provider<IsPersistentSurfaceSupportedUseCase> isPersistentSurfaceSupportedUseCaseProvider;
    private final Provider<RecorderWrapper> recorderWrapperProvider;

    /**
     * Argument order is camera, recorder, face detector reader, then the persistent surface use
     * case. create, newInstance and the controller constructor all follow this order, not the
     * alphabetical order of the fields.
     */
    public IxsafenCameraControllerImpl_Factory(Provider<CameraWrapper> provider, Provider<RecorderWrapper> provider2, Provider<FaceDetectorImageReader> provider3, Provider<IsPersistentSurfaceSupportedUseCase> provider4) {
        this.cameraWrapperProvider = provider;
        this.recorderWrapperProvider = provider2;
        this.faceDetectorImageReaderProvider = provider3;
        this.isPersistentSurfaceSupportedUseCaseProvider = provider4;
    }

    public static IxsafenCameraControllerImpl_Factory create(Provider<CameraWrapper> provider, Provider<RecorderWrapper> provider2, Provider<FaceDetectorImageReader> provider3, Provider<IsPersistentSurfaceSupportedUseCase> provider4) {
        return new IxsafenCameraControllerImpl_Factory(provider, provider2, provider3, provider4);
    }

    public static IxsafenCameraControllerImpl newInstance(CameraWrapper cameraWrapper, RecorderWrapper recorderWrapper, FaceDetectorImageReader faceDetectorImageReader, IsPersistentSurfaceSupportedUseCase isPersistentSurfaceSupportedUseCase) {
        return new IxsafenCameraControllerImpl(cameraWrapper, recorderWrapper, faceDetectorImageReader, isPersistentSurfaceSupportedUseCase);
    }

    @Override
    public IxsafenCameraControllerImpl get() {
        // Providers resolve left to right: CameraWrapper first, then RecorderWrapper,
        // FaceDetectorImageReader and the use case. If any provider throws, the controller is
        // never constructed.
        return newInstance(this.cameraWrapperProvider.get(), this.recorderWrapperProvider.get(), this.faceDetectorImageReaderProvider.get(), this.isPersistentSurfaceSupportedUseCaseProvider.get());
    }
}
