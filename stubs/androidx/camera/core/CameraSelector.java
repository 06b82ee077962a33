// Stand-in for CameraX (androidx.camera.core.CameraSelector), which no registry here serves.
package androidx.camera.core;

/**
 * Chooses which camera a use case is bound to, by the direction its lens faces.
 */
public final class CameraSelector {
    /** The lens facing the user. */
    private static final int LENS_FACING_FRONT = 0;

    /** Selects the front camera. */
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector(LENS_FACING_FRONT);

    /**
     * Stored but never read, whereas CameraX filters the available cameras by it.
     */
    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }
}
