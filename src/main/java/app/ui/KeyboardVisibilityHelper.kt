package app.ui

import com.gardafen.members.sdk.MainActivity2

/**
 * Utility object for checking keyboard visibility states.
 * Provides a centralized way to determine if the keyboard is currently visible.
 */
public object KeyboardVisibilityHelper {

    /**
     * Checks if the keyboard is currently visible.
     *
     * @param activity The MainActivity2 instance
     *
     * @return true if the keyboard is visible, false otherwise
     */
    @JvmStatic
    public fun isKeyboardVisible(activity: MainActivity2): Boolean {
        // The root view is taller than the layout when the keyboard takes space; more than 200dp
        // counts as visible.
        val heightDiff = activity.mainLayoutContainer.rootView.height - activity.mainLayoutContainer.height
        val thresholdKeyboardHeight = DimenUtils.dpToPx(activity, 200f)
        return heightDiff > thresholdKeyboardHeight
    }
}
