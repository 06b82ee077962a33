/*
 * Wraps a callback as a modifier element that receives global layout coordinates, and compares and
 * hashes instances by that callback alone, so two instances wrapping the same callback are equal.
 */
package context

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.InspectorInfo
import androidx.compose.ui.platform.InspectorValueInfo

/**
 * [CoordinatesConsumer] that forwards the coordinates to [callback].
 */
internal class OnPositionedModifier(
    private val callback: (LayoutCoordinates) -> Unit,
    inspectorInfo: InspectorInfo.() -> Unit
) : InspectorValueInfo(inspectorInfo), CoordinatesConsumer {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is OnPositionedModifier) return false

        // The inspector info is not compared, so instances that differ only in it are still equal.
        return callback == other.callback
    }

    override fun hashCode(): Int = callback.hashCode()

    override fun onGloballyPositioned(coordinates: LayoutCoordinates) {
        callback(coordinates)
    }
}
