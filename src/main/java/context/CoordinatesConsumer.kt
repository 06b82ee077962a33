package context

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * A [Modifier.Element] that is notified with the global [LayoutCoordinates] of its layout.
 */
interface CoordinatesConsumer : Modifier.Element {
    /**
     * [OnPositionedModifier] passes these global coordinates unchanged to its callback.
     */
    fun onGloballyPositioned(coordinates: LayoutCoordinates)
}
