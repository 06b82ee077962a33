// Stand-in for CameraX (androidx.camera.view.PreviewView), which no registry here serves; it shows no camera picture.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

/**
 * The view a camera preview is drawn in. The stand-in camera sends no frames, so the view stays
 * empty.
 */
public class PreviewView extends FrameLayout {
    /**
     * Starts as FIT_CENTER here; CameraX's PreviewView starts as FILL_CENTER.
     */
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    /** How the picture is scaled into the view. */
    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
        requestLayout();
    }

    /** The surface provider that draws a preview's frames into this view. */
    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /**
     * How the camera's picture is fitted into the view.
     */
    public enum ScaleType {
        /** Shows the whole picture, centred, keeping its aspect ratio. */
        FIT_CENTER
    }
}
