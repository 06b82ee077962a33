// Stand-in for CameraX's Camera2 backend (androidx.camera.camera2.Camera2Config), which no registry here serves.
package androidx.camera.camera2;

import androidx.camera.core.CameraXConfig;

/**
 * The CameraX configuration that drives cameras through the Camera2 API.
 */
public final class Camera2Config {
    private Camera2Config() {
    }

    /** The default Camera2 configuration. */
    public static CameraXConfig defaultConfig() {
        // Unlike CameraX, this holds only the name "camera2", no camera factories.
        return new CameraXConfig("camera2");
    }
}
