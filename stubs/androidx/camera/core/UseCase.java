// Stand-in for CameraX (androidx.camera.core.UseCase), which no registry here serves.
package androidx.camera.core;

/**
 * Something a camera is bound to do (show a preview, take pictures …).
 */
public abstract class UseCase {
}
