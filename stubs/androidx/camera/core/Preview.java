// Stand-in for CameraX (androidx.camera.core.Preview), which no registry here serves; the stand-in camera sends no frames.
package androidx.camera.core;

/**
 * The use case that shows the camera's picture on a surface. The stand-in camera sends no frames,
 * so the surface stays as it is.
 */
public final class Preview extends UseCase {
    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    /** Sets where the preview's frames are drawn; null stops the preview. */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        // Only stored: in CameraX the provider receives surface requests, which this stub's empty
        // interface has no method for.
        this.surfaceProvider = surfaceProvider;
    }

    /**
     * Gives the preview a surface to draw on.
     */
    public interface SurfaceProvider {
    }

    /**
     * Builds a preview use case.
     */
    public static final class Builder {
        public Builder() {
        }

        public Preview build() {
            return new Preview();
        }
    }
}
