package context

import androidx.compose.ui.layout.AlignmentLine

/**
 * Gives the position of an [AlignmentLine].
 */
interface IntrinsicMeasurer {
    /**
     * Takes only the alignment line and returns its Int position; no size input is given.
     */
    fun minIntrinsicHeight(alignmentLine: AlignmentLine): Int
}
