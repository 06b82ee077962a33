package overlay;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Read-only view of one scan hit and its geometry.
 */
public interface ScanResult {
    int getIndex();
    Rect getBounds();
    String getLabel();
    int getCount();
    Point[] getPoints();
}
