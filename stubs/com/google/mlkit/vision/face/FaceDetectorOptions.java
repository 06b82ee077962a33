// Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit.vision.face.FaceDetectorOptions), which no registry here serves.
package com.google.mlkit.vision.face;

/**
 * How a face detector works: speed against accuracy, and whether it finds landmarks, contours and
 * classifications (smiling, eyes open).
 */
public class FaceDetectorOptions {
    /** Favours speed over accuracy. */
    public static final int PERFORMANCE_MODE_FAST = 1;
    /** Finds no landmarks (eyes, ears, nose …). */
    public static final int LANDMARK_MODE_NONE = 1;
    /** Finds no contours. */
    public static final int CONTOUR_MODE_NONE = 1;
    /** Classifies nothing. */
    public static final int CLASSIFICATION_MODE_NONE = 1;

    private final int performanceMode;
    private final int landmarkMode;
    private final int contourMode;
    private final int classificationMode;

    private FaceDetectorOptions(Builder builder) {
        this.performanceMode = builder.performanceMode;
        this.landmarkMode = builder.landmarkMode;
        this.contourMode = builder.contourMode;
        this.classificationMode = builder.classificationMode;
    }

    /**
     * Collects the options; each mode starts at its NONE or FAST value.
     */
    public static class Builder {
        private int performanceMode = PERFORMANCE_MODE_FAST;
        private int landmarkMode = LANDMARK_MODE_NONE;
        private int contourMode = CONTOUR_MODE_NONE;
        private int classificationMode = CLASSIFICATION_MODE_NONE;

        public Builder setPerformanceMode(int performanceMode) {
            this.performanceMode = performanceMode;
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            this.landmarkMode = landmarkMode;
            return this;
        }

        public Builder setContourMode(int contourMode) {
            this.contourMode = contourMode;
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            this.classificationMode = classificationMode;
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions(this);
        }
    }
}
