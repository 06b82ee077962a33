package layouts

import com.gardafen.members.sdk.data.Layout2

/**
 * A field's view that draws itself from a layout of the server (background, corners, border,
 * shadow), and can take a new one while it is shown.
 */
interface LayoutView {
    /**
     * Draws the view from [layout]; with [animate], the change is animated.
     */
    fun applyLayout(layout: Layout2, animate: Boolean = false)
}
