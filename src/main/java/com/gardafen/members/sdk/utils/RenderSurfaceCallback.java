package com.gardafen.members.sdk.utils;

import android.graphics.Canvas;

/**
 * A surface that a renderer draws into from its own thread: the canvas is locked for a frame and
 * handed back with the size drawn, and a listener is told once the surface is ready.
 */
public interface RenderSurfaceCallback {

    /** Told, on the render thread, when the surface is ready for frames. */
    interface ReadyListener {
        /**
         * Runs on the render thread, so any view work has to be posted to the main thread.
         */
        void onReady();
    }

    /** The canvas to draw the next frame into; null while there is no surface. */
    Canvas lockRenderCanvas();

    /** Hands the drawn frame of that size back to the surface. */
    void unlockCanvas(int width, int height);

    /**
     * The listener is told on the render thread once the surface is ready.
     */
    void setOnTextureViewReadyListener(ReadyListener listener);

    boolean isRendererStopped();

    /** How much smaller than the view the frames are drawn. */
    float getScaleDown();
}
