// Stand-in for the OpenTok Android SDK's Publisher (com.opentok.android): a camera publisher built with a builder; no video engine.
package com.opentok.android;

import android.content.Context;
import android.view.View;

/**
 * A publisher of the device's camera and microphone. Switching cameras goes to its capturer when
 * the capturer can switch.
 */
public class Publisher extends PublisherKit {

    /** Camera events of the publisher. */
    public interface CameraListener {
        void onCameraChanged(Publisher publisher, int newCameraId);

        void onCameraError(Publisher publisher, OpentokError error);
    }

    private CameraListener cameraListener;

    private Publisher(Context context, String name, BaseVideoCapturer capturer, View view) {
        super(context, name, capturer, view);
    }

    public void setCameraListener(CameraListener listener) {
        this.cameraListener = listener;
    }

    /**
     * Moves to the next camera of the device: the capturer switches and the camera listener hears
     * the new index.
     */
    public void cycleCamera() {
        BaseVideoCapturer capturer = getCapturer();
        // This does nothing without a switching capturer, as with the builder's default null
        // capturer; the SDK's own default camera capturer does switch cameras.
        if (capturer instanceof BaseVideoCapturer.CaptureSwitch) {
            BaseVideoCapturer.CaptureSwitch cameraSwitch = (BaseVideoCapturer.CaptureSwitch) capturer;
            cameraSwitch.cycleCamera();
            if (cameraListener != null) {
                cameraListener.onCameraChanged(this, cameraSwitch.getCameraIndex());
            }
        }
    }

    /** Builds a publisher. */
    public static class Builder {
        private final Context context;
        private String name;
        private BaseVideoCapturer capturer;
        private BaseVideoRenderer renderer;

        public Builder(Context context) {
            this.context = context;
        }

        /** The stream name that subscribers see. */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder capturer(BaseVideoCapturer capturer) {
            this.capturer = capturer;
            return this;
        }

        /** The renderer whose view shows the local camera. */
        public Builder renderer(BaseVideoRenderer renderer) {
            this.renderer = renderer;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, name, capturer, renderer != null ? renderer.getView() : null);
        }
    }
}
