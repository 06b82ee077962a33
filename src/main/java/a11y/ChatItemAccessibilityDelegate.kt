/*
 * Announces a chat action view as a button, building its title from two of the view's text views.
 */
package a11y

import app.accessibility.AccessibilityAnnouncer
import app.ui.FormatterProvider
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.views.chat.ChatActionView

/**
 * Chat action accessibility item delegate.
 */
class ChatItemAccessibilityDelegate(view: ChatActionView) : AccessibilityAnnouncer<ChatActionView>(
    view,
    FormatterProvider.getFormatter(),
    {
        SdkTracker.isVoiceAssistantEnabled() && !SdkTracker.debugMode
    }) {

    // Both text views are read each time the title is requested, so it follows their current
    // contents; for example "Refill" and "Request" give "Refill. Request".
    override fun getTitle(): String =
        StringBuilder()
            .append(accessibleView.titleTextView.text)
            .append(". ")
            .append(accessibleView.actionTextView.text)
            .toString()

    override fun getHint2(): String = formatString("Double tap to activate.")

    override fun getSecondaryTitle(): String = formatString("button")
}
