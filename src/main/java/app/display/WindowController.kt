/*
 * Toggles keep-screen-on and immersive full-screen mode on one activity's window, restoring the
 * system UI flags captured at construction when immersive mode is turned off.
 */
package app.display

import android.app.Activity
import android.view.View
import android.view.WindowManager

class WindowController(
    private val activity: Activity
) {
    /**
     * Captured once at construction, so leaving immersive mode restores the flags present then,
     * not any set later.
     */
    private val defaultUiVisibility = activity.window.decorView.systemUiVisibility

    fun setKeepScreenOn(keepOn: Boolean) {
        val w = activity.window
        if (keepOn) {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    fun setImmersive(immersive: Boolean) {
        val decorView = activity.window.decorView
        // Assigns the whole flag set instead of OR-ing it in, replacing every other visibility
        // flag.
        decorView.systemUiVisibility = if (immersive) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE
        } else {
            defaultUiVisibility
        }
    }
}
