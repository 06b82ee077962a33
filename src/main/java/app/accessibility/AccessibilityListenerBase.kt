/*
 * Delegate base that runs the default handling first and then calls every registered listener with
 * the host view and the event or node info, in the order they were added. Subclasses can add
 * behaviour after the listeners by overriding the two open notify methods.
 */
package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

/**
 * A [AccessibilityDelegateCompat] implementation that allows callers to
 * subscribe to accessibility events.
 */

open class AccessibilityListenerBase : AccessibilityDelegateCompat(), AccessibilityListeners {

    /**
     * These lists are created with mutableListOf, so a listener that adds another listener while a
     * notification loop is running makes that loop throw.
     */
    override val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit> = mutableListOf()
    override val nodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit> = mutableListOf()

    /**
     * The default node info is filled in before the listeners run, so the listeners see it and can
     * change it.
     */
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        notifyNodeInfoListeners(host, info)
    }

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        super.onInitializeAccessibilityEvent(host, event)
        notifyEventListeners(host, event)
    }

    override fun addEventListener(listener: (View, AccessibilityEvent) -> Unit) {
        AccessibilityListeners.ListenerHelpers.addEventListener(this, listener)
    }

    override fun addNodeInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
        AccessibilityListeners.ListenerHelpers.addNodeInfoListener(this, listener)
    }

    open fun notifyNodeInfoListeners(v: View, i: AccessibilityNodeInfoCompat) {
        AccessibilityListeners.ListenerHelpers.notifyNodeInfoListeners(this, v, i)
    }

    open fun notifyEventListeners(v: View, e: AccessibilityEvent) {
        AccessibilityListeners.ListenerHelpers.notifyEventListeners(this, v, e)
    }
}
