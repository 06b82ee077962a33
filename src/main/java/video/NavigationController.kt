package video

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/**
 * Shapes of the video call's views.
 */
object NavigationController {

    /**
     * An outline with corners rounded by [radius] px over the whole view, for clipping video.
     */
    @JvmStatic
    fun createOutlineProvider(radius: Float): ViewOutlineProvider = object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) {
            // The size is read each time the outline is asked for, so the outline follows the view
            // through layout.
            outline.setRoundRect(0, 0, view.width, view.height, radius)
        }
    }
}
