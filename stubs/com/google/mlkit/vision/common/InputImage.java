// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common.InputImage), which no registry here serves.
package com.google.mlkit.vision.common;

import android.media.Image;

/**
 * A camera frame handed to an ML Kit detector, with how far it is turned from upright.
 */
public class InputImage {
    private final Image mediaImage;
    private final int rotationDegrees;

    private InputImage(Image mediaImage, int rotationDegrees) {
        this.mediaImage = mediaImage;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Wraps a camera frame; the rotation is 0, 90, 180 or 270 degrees clockwise.
     *
     * @throws IllegalArgumentException for any other rotation
     */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (rotationDegrees != 0 && rotationDegrees != 90 && rotationDegrees != 180 && rotationDegrees != 270) {
            throw new IllegalArgumentException("Invalid rotation: " + rotationDegrees);
        }
        return new InputImage(image, rotationDegrees);
    }
}
