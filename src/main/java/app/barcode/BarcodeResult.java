/*
 * Wraps a scanner result. When a matrix is given, the bounding box and corner points are passed
 * through it. Exposes the raw text, a filtered format code and the value type.
 */
package app.barcode;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;

import app.geometry.GeometryUtils;
import overlay.ScanResult;

import java.util.Objects;

public class BarcodeResult {
    private final Rect bounds;
    private final Point[] points;
    private final ScanResult result;

    public BarcodeResult(ScanResult result, Matrix matrix) {
        this.result = Objects.requireNonNull(result);
        Rect rect = result.getBoundingBox();
        // Skipped when either the box or the matrix is null, so bounds keeps whatever box was
        // reported, or null.
        if (!(rect == null || matrix == null)) {
            GeometryUtils.transformRect(rect, matrix);
        }
        this.bounds = rect;
        Point[] cornerPoints = result.getCornerPoints();
        if (!(cornerPoints == null || matrix == null)) {
            GeometryUtils.transformPoints(cornerPoints, matrix);
        }
        this.points = cornerPoints;
    }

    public String getText() {
        return this.result.getRawValue();
    }

    public int getFormat() {
        int j = this.result.getFormat();
        // Zero or anything above 4096 becomes -1; for example 256 passes through and 8192 gives
        // -1.
        return j > 4096 ? -1 : j == 0 ? -1 : j;
    }

    public int getResultType() {
        return this.result.getValueType();
    }
}
