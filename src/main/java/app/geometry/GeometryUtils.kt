package app.geometry

import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt

/**
 * Maps integer rectangles and points through a [Matrix], in place.
 */
object GeometryUtils {

    /**
     * Maps [rect] through [matrix]: it becomes the bounds of the mapped rectangle, rounded outwards
     * to whole pixels.
     */
    @JvmStatic
    fun transformRect(rect: Rect, matrix: Matrix) {
        // Mapped in floats, since a scale or rotation gives fractional corners.
        val mapped = RectF(rect)
        matrix.mapRect(mapped)
        // roundOut floors left and top and ceils right and bottom, so the result covers the whole
        // mapped area, e.g. 1.2..3.7 becomes 1..4.
        mapped.roundOut(rect)
    }

    /**
     * Maps each of [points] through [matrix], rounding to the nearest pixel.
     */
    @JvmStatic
    fun transformPoints(points: Array<Point>, matrix: Matrix) {
        // Interleaved x, y pairs, the layout that Matrix.mapPoints maps in place.
        val coordinates = FloatArray(points.size * 2)
        points.forEachIndexed { i, point ->
            coordinates[2 * i] = point.x.toFloat()
            coordinates[2 * i + 1] = point.y.toFloat()
        }
        matrix.mapPoints(coordinates)
        points.forEachIndexed { i, point ->
            point.set(coordinates[2 * i].roundToInt(), coordinates[2 * i + 1].roundToInt())
        }
    }
}
