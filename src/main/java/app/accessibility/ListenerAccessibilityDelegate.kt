/*
 * Wraps an optional delegate and adds its own pair of listener lists. The lists are filled from
 * the constructor arguments and by later add calls. When an event or node info is initialized, the
 * wrapped delegate works first, so its own listeners run before these. findAnnouncer reaches
 * through the wrapper to a wrapped announcer.
 */
package app.accessibility

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

// Forwards every call to the wrapped delegate when there is one, otherwise to the
// default behaviour, and notifies the registered listeners after initializing
// events and node info.
class ListenerAccessibilityDelegate(
        private val delegate: AccessibilityDelegateCompat?,
        eventListener: ((View, AccessibilityEvent) -> Unit)?,
        nodeInfoListener: ((View, AccessibilityNodeInfoCompat) -> Unit)?
) : AccessibilityDelegateCompat(), AccessibilityListeners {

    /**
     * The elvis falls back only when delegate is null, because a present delegate returns a
     * non-null Boolean; the same holds for the other Boolean and Unit forwards below.
     */
    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) =
            delegate?.dispatchPopulateAccessibilityEvent(host, event)
                    ?:
                    super.dispatchPopulateAccessibilityEvent(host, event)

    /**
     * Unlike the other forwards, this one also falls back to super when the wrapped delegate
     * returns a null provider.
     */
    override fun getAccessibilityNodeProvider(host: View) =
            delegate?.getAccessibilityNodeProvider(host)?.let { it } ?:
                    super.getAccessibilityNodeProvider(host)

    override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
        // A present delegate yields Unit, which is not null, so super runs only when there is no
        // delegate.
        delegate?.onInitializeAccessibilityEvent(host, event) ?:
                super.onInitializeAccessibilityEvent(host, event)
        notifyEventListeners2(host, event)
    }

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
        delegate?.onInitializeAccessibilityNodeInfo(host, info) ?:
                super.onInitializeAccessibilityNodeInfo(host, info)
        // This runs after the wrapped delegate, so a wrapped announcer's content description and
        // hint are already in place when these listeners see the node info.
        notifyNodeInfoListeners2(host, info)
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) =
            delegate?.onPopulateAccessibilityEvent(host, event) ?:
                    super.onPopulateAccessibilityEvent(host, event)

    override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent) =
            delegate?.onRequestSendAccessibilityEvent(host, child, event) ?:
                    super.onRequestSendAccessibilityEvent(host, child, event)

    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?) =
            delegate?.performAccessibilityAction(host, action, args) ?:
                    super.performAccessibilityAction(host, action, args)

    override fun sendAccessibilityEvent(host: View, eventType: Int) =
            delegate?.sendAccessibilityEvent(host, eventType) ?:
                    super.sendAccessibilityEvent(host, eventType)

    override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) =
            delegate?.sendAccessibilityEventUnchecked(host, event) ?:
                super.sendAccessibilityEventUnchecked(host, event)

    /**
     * These lists must stay above the init block, because properties and init blocks run from top
     * to bottom; moved below it, they would still be unset when init adds the constructor
     * listeners.
     */
    private val eventListeners2: MutableList<(View, AccessibilityEvent) -> Unit> = mutableListOf()
    private val nodeInfoListeners2: MutableList<(View, AccessibilityNodeInfoCompat) -> Unit> = mutableListOf()

    init {
        eventListener?.let { addEventListener(it) }
        nodeInfoListener?.let { addNodeInfoListener(it) }
    }

    override fun addEventListener(listener: (View, AccessibilityEvent) -> Unit) {
        AccessibilityListeners.ListenerHelpers.addEventListener(this, listener)
    }

    /**
     * The interface lists are exposed through these getters, so the shared helpers read and change
     * these same private lists.
     */
    override val nodeInfoListeners get() = nodeInfoListeners2

    override val eventListeners get() = eventListeners2

    override fun addNodeInfoListener(listener: (View, AccessibilityNodeInfoCompat) -> Unit) {
        AccessibilityListeners.ListenerHelpers.addNodeInfoListener(this, listener)
    }

    fun notifyEventListeners2(v: View, e: AccessibilityEvent) {
        AccessibilityListeners.ListenerHelpers.notifyEventListeners(this, v, e)
    }

    fun notifyNodeInfoListeners2(v: View, i: AccessibilityNodeInfoCompat) {
        AccessibilityListeners.ListenerHelpers.notifyNodeInfoListeners(this, v, i)
    }

    companion object {
        /**
         * Only a TitledButtonAnnouncer wrapped inside a ListenerAccessibilityDelegate is found; a
         * view whose delegate is anything else, including an announcer installed directly, gives
         * null.
         */
        @JvmStatic
        fun findAnnouncer(view: View): TitledButtonAnnouncer? {
            with(ViewCompat.getAccessibilityDelegate(view)) {
                if (this is ListenerAccessibilityDelegate) {
                    return if (delegate is TitledButtonAnnouncer) delegate else null
                }
            }
            return null
        }
    }
}
