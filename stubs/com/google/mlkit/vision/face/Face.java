// Stand-in for ML Kit's Face (com.google.mlkit.vision.face.Face), which no registry here serves.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * A face that a detector found: where it is in the image and how far the head is turned.
 */
public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleY;

    public Face(Rect boundingBox, float headEulerAngleY) {
        this.boundingBox = boundingBox;
        this.headEulerAngleY = headEulerAngleY;
    }

    /** The face's bounds in the image's coordinates. */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** How far the head is turned left or right, in degrees. */
    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }
}
