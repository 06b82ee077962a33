package context

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * A [Modifier.Element] that is notified with the [LayoutCoordinates] of its layout when placed.
 */
interface PositionListener : Modifier.Element {
    /**
     * Receives this layout's coordinates when the layout is placed.
     */
    fun onPlaced(coordinates: LayoutCoordinates)
}
