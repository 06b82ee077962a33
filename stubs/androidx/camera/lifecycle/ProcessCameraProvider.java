// Stand-in for CameraX (androidx.camera.lifecycle.ProcessCameraProvider), which no registry here serves; the stand-in camera only records what is bound to it.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraXConfig;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The process's one camera provider: binds use cases to a camera for the life of an owner. The
 * stand-in has no camera device; it keeps the bindings and delivers no frames.
 */
public final class ProcessCameraProvider {
    private static final Object lock = new Object();
    private static CameraXConfig configuration;
    private static ProcessCameraProvider instance;

    private final List<UseCase> boundUseCases = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /**
     * Sets how CameraX is set up for the process.
     *
     * @throws IllegalStateException when it has been configured before
     */
    public static void configureInstance(CameraXConfig config) {
        synchronized (lock) {
            if (configuration != null) {
                throw new IllegalStateException("CameraX has already been configured");
            }
            configuration = config;
        }
    }

    /** The process's camera provider, as a future that is already complete. */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new ProcessCameraProvider();
            }
            return Futures.immediateFuture(instance);
        }
    }

    /**
     * Binds the use cases to the selected camera while the owner's lifecycle is active.
     *
     * @throws IllegalArgumentException when the owner's lifecycle is already destroyed
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        if (lifecycleOwner.getLifecycle().getCurrentState() == androidx.lifecycle.Lifecycle.State.DESTROYED) {
            throw new IllegalArgumentException("Trying to bind to a destroyed lifecycle owner");
        }
        // The camera selector is ignored and nothing is returned here, unlike CameraX, whose
        // bindToLifecycle picks a camera by it and returns that Camera.
        synchronized (boundUseCases) {
            boundUseCases.addAll(Arrays.asList(useCases));
        }
    }

    /** Unbinds every use case from its camera. */
    public void unbindAll() {
        synchronized (boundUseCases) {
            boundUseCases.clear();
        }
    }
}
