// Stand-in for ML Kit face detection (com.google.mlkit.vision.face.FaceDetection), which no registry here serves.
package com.google.mlkit.vision.face;

/**
 * Hands out face detectors.
 */
public final class FaceDetection {
    private FaceDetection() {
    }

    /** Returns a detector that works with the given options. */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector(options);
    }
}
