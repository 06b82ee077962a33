package app.ui

import android.graphics.Path
import android.graphics.RectF

/**
 * Provides the logic for drawing the outlines of complex shapes.
 */
object ShapePaths {

    /**
     * Draws a rounded rect with the given corner radius at every corner.
     * @param width The total pixel width of the shape.
     * @param height The total pixel height of the shape.
     * @param strokeWidth The full width of the stroke.
     * @param radius The radius of the circular corner arc.
     * @return The Path of the rounded rect.
     */
    @JvmStatic
    fun roundedRectPath(width: Int, height: Int, strokeWidth: Float, radius: Float): Path {
        // Width and height of the square box that holds a corner arc of this radius.
        val edge = 2 * radius
        return Path().apply {
            // The single RectF is reused for every corner; each set call builds on the left or top
            // left by the previous corner.
            var cornerCenterBoxRect = RectF()

            // Top Right Corner
            moveTo(radius, strokeWidth)
            // Box for the top-right arc, inset by strokeWidth; 270° is straight up, so the 90°
            // sweep turns from the top edge down to the right edge.
            cornerCenterBoxRect.set(width.toFloat() - strokeWidth - edge, strokeWidth, width - strokeWidth, strokeWidth + edge)
            arcTo(cornerCenterBoxRect, 270f, 90f)

            // Bottom Right Corner
            cornerCenterBoxRect.set(cornerCenterBoxRect.left, height.toFloat() - strokeWidth - edge, width - strokeWidth, height - strokeWidth)
            // 360° is the same angle as 0°, pointing right, so this arc turns from the right edge
            // down to the bottom edge.
            arcTo(cornerCenterBoxRect, 0f + 360f, 90f)

            // Bottom Left Corner
            cornerCenterBoxRect.set(strokeWidth, cornerCenterBoxRect.top, strokeWidth + edge, height - strokeWidth)
            // Keeps the bottom from the previous box and moves to the left side; the arc turns
            // from the bottom edge up to the left edge.
            arcTo(cornerCenterBoxRect, 90f, 90f)

            // Top Left Corner
            cornerCenterBoxRect.set(cornerCenterBoxRect.left, strokeWidth, strokeWidth + edge, strokeWidth + edge)
            // arcTo draws a line from the current point to each arc start, which forms the
            // straight edges between corners. The path is never closed, so the top edge stays
            // open.
            arcTo(cornerCenterBoxRect, 180f, 90f)
        }
    }

    /**
     * Draws a tab with rounded top corners and square bottom corners.
     * @param width The total pixel width of the shape.
     * @param height The total pixel height of the shape.
     * @param strokeWidth The full width of the stroke.
     * @param radius The radius of the circular corner arc.
     * @return The Path of the tab.
     */
    @JvmStatic
    fun tabShapePath(width: Int, height: Int, strokeWidth: Float, radius: Float): Path {
        val edge = 2 * radius
        return Path().apply {
            var cornerCenterBoxRect = RectF()

            // Top Right Corner
            moveTo(radius, strokeWidth)
            cornerCenterBoxRect.set(width.toFloat() - strokeWidth - edge, strokeWidth, width - strokeWidth, strokeWidth + edge)
            arcTo(cornerCenterBoxRect, 270f, 90f)

            // The right edge runs straight down to a square bottom-right corner.
            lineTo(width - strokeWidth, height - strokeWidth)
            lineTo(strokeWidth, height - strokeWidth)

            // Top Left Corner
            cornerCenterBoxRect.set(strokeWidth, strokeWidth, strokeWidth + edge, strokeWidth + edge)
            // The path ends at the top of this arc without being closed.
            arcTo(cornerCenterBoxRect, 180f, 90f)
        }
    }

    /**
     * Draws a closed rectangle inset by the stroke width.
     *
     * @param width       The total pixel width of the shape.
     * @param height      The total pixel height of the shape.
     * @param strokeWidth The full width of the stroke.
     * @return The Path of the rectangle.
     */
    @JvmStatic
    fun rectPath(width: Int, height: Int, strokeWidth: Float): Path {
        return Path().apply {
            moveTo(strokeWidth, strokeWidth)
            lineTo(width - strokeWidth, strokeWidth)
            lineTo(width - strokeWidth, height - strokeWidth)
            lineTo(strokeWidth, height - strokeWidth)
            // close() adds the left edge back to the start.
            close()
        }
    }

    /**
     * Draws a rectangle with rounded bottom corners and square top corners.
     */
    @JvmStatic
    fun bottomRoundedPath(width: Int, height: Int, strokeWidth: Float, cornerRadius: Float): Path {
        val edge = cornerRadius * 2
        return Path().apply {
            moveTo(strokeWidth, strokeWidth)
            lineTo(width - strokeWidth, strokeWidth)
            arcTo(
                RectF(
                    width - strokeWidth - edge,
                    height - strokeWidth - edge,
                    width - strokeWidth,
                    height - strokeWidth
                ), 360f, 90f
            )
            arcTo(
                RectF(
                    strokeWidth,
                    height - strokeWidth - edge,
                    strokeWidth + edge,
                    height - strokeWidth
                ), 90f, 90f
            )
            // Ends at y = 0 instead of strokeWidth, so the left edge reaches the outer top edge;
            // the path stays open.
            lineTo(strokeWidth, 0f)
        }
    }
}
