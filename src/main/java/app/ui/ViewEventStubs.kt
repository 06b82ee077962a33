/*
 * Static handlers for bind, unbind and recycle that can be called from Java; they ignore both
 * arguments.
 */
package app.ui

import app.base.BaseScreen

/**
 * View event handlers that do nothing.
 */
object ViewEventStubs {
    @JvmStatic
    fun onBindView(vc: BaseScreen, positionAdapterIndex: Int) {}

    @JvmStatic
    fun onUnbindView(vc: BaseScreen, positionAdapterIndex: Int) {}

    @JvmStatic
    fun onRecycleView(vc: BaseScreen, positionAdapterIndex: Int) {}
}
