/*
 * Builds a ListView that, after each layout pass, announces the range of visible items to
 * accessibility. When the voice assistant is on and debug mode is off, it also reacts to child
 * events. On a click it announces the item's text followed by "selected". On focus it adds the
 * item's position out of the total to the child's description.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.widget.ListView
import com.gardafen.members.sdk.SdkTracker
import app.ui.util.localize

class SpacerView(context: Context) : ListView(context) {

	init {
		importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		super.onLayout(changed, left, top, right, bottom)
		// With no adapter or an empty adapter, nothing is announced.
		val count = adapter?.count ?: 0
		if (count > 0) {
			// Turns the 0-based position into 1-based. For example, first visible 4 with 3
			// children and 10 items gives "Showing items 5 to 7 of 10".
			val current = this.firstVisiblePosition + 1
			val lastVisible = current + childCount - 1
			val text = when (count == current) {
				true -> listOf(localize("Showing item"), "$current", localize("of"), "$count")
				else -> listOf(localize("Showing items"), "$current", localize("to"), "$lastVisible", localize("of"), "$count")
			}
			announceForAccessibility(TextUtils.join(" ", text))
		}
	}

	override fun onRequestSendAccessibilityEvent(child: View, event: AccessibilityEvent): Boolean {
		val text = event.text
		// Events with empty text are passed on unchanged.
		if (!SdkTracker.isVoiceAssistantEnabled() || SdkTracker.debugMode || text.isEmpty())
			return super.onRequestSendAccessibilityEvent(child, event)

		if (event.eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) announceForAccessibility(
			String.format("%s %s", text, localize("selected")))

		else if (event.eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
			// The description stays on the child after this event, so it is used when the child is
			// read again later.
			val position = getPositionForView(child)
			if (position != INVALID_POSITION && adapter != null) {
				child.contentDescription = TextUtils.join(" ", listOf(
					"$text", "${position + 1}", localize("of"), "${adapter.count}"))
			}
		}
		// Both handled event types are still forwarded to the default handling.
		return super.onRequestSendAccessibilityEvent(child, event)
	}
}
