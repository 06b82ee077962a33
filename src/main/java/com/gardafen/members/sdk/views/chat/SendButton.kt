/*
 * An image send button that starts disabled. Its overridden setEnabled recolors it on every state
 * change, so the tint always follows isEnabled. An accessibility helper reads that same state,
 * offering "Double tap to send" only while enabled and a disabled notice otherwise.
 */
package com.gardafen.members.sdk.views.chat

import android.content.Context
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.views.TDImageButton
import app.res.DimenRes
import app.res.DrawableIds
import app.ui.FormatterProvider
import app.ui.util.localizeOrEmpty
import app.accessibility.AccessibilityAnnouncer

class SendButton(context: Context, private val enabledColor: Int, private val disabledColor: Int): TDImageButton(context) {

    init {
        setImageResource(DrawableIds.sendIcon)
        // Calling the overridden setter here also applies the disabled color.
        isEnabled = false
        // The same dimension is used for padding on all four sides.
        context.resources.getDimensionPixelSize(DimenRes.sendButtonPadding).run {
            setPadding(this, this, this, this)
        }
        ViewCompat.setAccessibilityDelegate(this, AccessibilityHelper(this))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        setButtonColor(if (enabled) enabledColor else disabledColor)
    }

    private class AccessibilityHelper(view: SendButton) :
        AccessibilityAnnouncer<SendButton>(view, FormatterProvider.getFormatter(), { view.isEnabled }) {

        override fun getTitleKey(): String {
            return "button".localizeOrEmpty()
        }

        override fun getSecondaryTitle(): String? {
            // This notice is spoken only while the button is disabled; the send hint below covers
            // the enabled case.
            return if (!accessibleView.isEnabled) { "Disabled. Type message to enable".localizeOrEmpty() } else null
        }

        override fun getHint2(): String? {
            return if (accessibleView.isEnabled) { "Double tap to send".localizeOrEmpty() } else null
        }

        override fun getTitleQualifier(): String? {
            return accessibleView.contentDescription?.toString()
        }
    }
}
