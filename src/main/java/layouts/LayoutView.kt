package layouts

import com.gardafen.members.sdk.data.Layout2

/**
 * A view drawn after a field layout (background colour, corners, border, shadow) that can take a
 * new layout while it is shown.
 */
interface LayoutView {
    /** Draws the view after this layout from now on, changing over gradually when animate is set. */
    fun applyLayout(layout: Layout2, animate: Boolean = false)
}
