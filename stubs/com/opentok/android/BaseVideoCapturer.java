// Stand-in for the OpenTok Android SDK's BaseVideoCapturer (com.opentok.android): the base of a custom camera capturer; frames go to the publisher it is attached to.
package com.opentok.android;

import java.nio.ByteBuffer;

/**
 * Base of a video capturer. A subclass opens the camera and hands each frame to
 * {@link #provideBufferFramePlanar}; the stand-in has no encoder.
 */
public abstract class BaseVideoCapturer {

    /** The capture format that a capturer reports. */
    public static class CaptureSettings {
        public int fps;
        public int width;
        public int height;
        public int format;
        public int expectedDelay;
        public boolean mirrorInLocalRender;
    }

    /** A capturer that can switch between the device's cameras. */
    public interface CaptureSwitch {
        int getCameraIndex();

        void swapCamera(int index);

        void cycleCamera();
    }

    public abstract void init();

    public abstract int startCapture();

    public abstract int stopCapture();

    public abstract void destroy();

    public abstract boolean isCaptureStarted();

    public abstract CaptureSettings getCaptureSettings();

    public abstract void onPause();

    public abstract void onResume();

    /**
     * Called when the publisher that owns this capturer is released: stops the capture.
     */
    public void onStop() {
        stopCapture();
    }

    /**
     * Takes one frame in three planes (Y, U, V) with their strides.
     */
    protected void provideBufferFramePlanar(ByteBuffer yPlane, ByteBuffer uPlane, ByteBuffer vPlane,
            int yPixelStride, int yRowStride, int uPixelStride, int uRowStride, int vPixelStride, int vRowStride,
            int width, int height, int rotation, boolean mirror) {
        // No encoder here: the frame is not sent anywhere.
    }
}
