// Stand-in for ML Kit's FaceDetector (com.google.mlkit.vision.face.FaceDetector), which no registry here serves; it finds no faces.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

/**
 * Looks for faces in camera frames. There is no detection model here, so every frame comes back
 * with no faces; a closed detector fails each frame.
 */
public class FaceDetector {
    private final FaceDetectorOptions options;
    private volatile boolean closed;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    /**
     * Looks for faces in the image. The task succeeds with an empty list, or fails with an
     * {@link IllegalStateException} once the detector is closed.
     */
    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("The face detector is closed"));
        }
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    /** Releases the detector; frames given to it afterwards fail. */
    public void close() {
        closed = true;
    }
}
