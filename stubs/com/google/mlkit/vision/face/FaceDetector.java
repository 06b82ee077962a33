// Stand-in for ML Kit's FaceDetector (com.google.mlkit.vision.face.FaceDetector), which no registry here serves; it finds the faces that a test puts in view.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

/**
 * Looks for faces in camera frames. There is no detection model here: every frame comes back
 * with the faces in view (none unless a test puts some there); a closed detector fails each
 * frame.
 */
public class FaceDetector {
    private static volatile List<Face> facesInView = Collections.emptyList();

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
        // Ignores the image, unlike ML Kit, which searches it; gives the faces last set.
        return Tasks.forResult(facesInView);
    }

    /** What the camera sees from now on: the faces that every detector finds in a frame. */
    public static void setFacesInView(List<Face> faces) {
        facesInView = Collections.unmodifiableList(faces);
    }

    /** Releases the detector; frames given to it afterwards fail. */
    public void close() {
        closed = true;
    }
}
