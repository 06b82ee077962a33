/*
 * Read-only view of one detected code: type, format, raw text, corners and bounds.
 */
package overlay;

import android.graphics.Point;
import android.graphics.Rect;

public interface ScanResult {
    int getValueType();
    Rect getBoundingBox();
    String getRawValue();
    int getFormat();
    Point[] getCornerPoints();
}
