/*
 * Contract for holding two listener lists, one for accessibility events and one for node info. The
 * nested helper object is stateless and adds to or loops over those lists on any implementer. Both
 * delegate classes route their add and notify calls through these helpers, so they behave the same
 * way.
 */
package app.accessibility

import android.view.View
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

interface AccessibilityListeners {
    fun addEventListener(listener: (View, AccessibilityEvent) -> Unit)
    val nodeInfoListeners: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit>
    val eventListeners: MutableList<(View, AccessibilityEvent) -> Unit>
    fun addNodeInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit)
    object ListenerHelpers {
        // Calls the listeners in list order on the calling thread; an empty list does nothing, and
        // a listener that was added twice runs twice.
        fun notifyEventListeners(target: AccessibilityListeners,
                                 v: View,
                                 e: AccessibilityEvent) {
            for (l in target.eventListeners) {
                l(v, e)
            }
        }

        fun notifyNodeInfoListeners(target: AccessibilityListeners,
                                    v: View,
                                    i: AccessibilityNodeInfoCompat) {
            for (l in target.nodeInfoListeners) {
                l(v, i)
            }
        }

        fun addEventListener(target: AccessibilityListeners,
                             listener: (View, AccessibilityEvent) -> Unit) {
            target.eventListeners.add(listener)
        }

        fun addNodeInfoListener(target: AccessibilityListeners,
                                listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
            target.nodeInfoListeners.add(listener)
        }
    }

}
