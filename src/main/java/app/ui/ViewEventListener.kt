/*
 * Callbacks for showing a view with an animation factor, and for dismissing one.
 */
package app.ui

interface ViewEventListener {

    fun onShowView(viewId: Int, animationDurationFactor: Float, currentViewId: Long? = null)

    fun onDismissView(viewId: Int, currentViewId: Long?)
}
