package com.gardafen.members.sdk.views.chat

import android.content.Context
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.views.TDImageButton
import resources.DimenIds
import app.res.DrawableIds
import app.ui.FormatterProvider
import app.accessibility.AccessibilityAnnouncer

class SendButton(context: Context, private val enabledColor: Int, private val disabledColor: Int): TDImageButton(context) {

    init {
        setImageResource(DrawableIds.sendIcon)
        // The button starts disabled, and its color is applied through the setEnabled override
        // below.
        isEnabled = false
        context.resources.getDimensionPixelSize(DimenIds.sendButtonPadding).run {
            setPadding(this, this, this, this)
        }
        ViewCompat.setAccessibilityDelegate(this, AccessibilityHelper(this))
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Keeps the tint in step with the state on every enable change.
        setButtonColor(if (enabled) enabledColor else disabledColor)
    }

    private class AccessibilityHelper(view: SendButton) :
        AccessibilityAnnouncer<SendButton>(view, FormatterProvider.getFormatter(), { it.isEnabled }) {

        override val titleKey: String
            get() {
                return "button".localized()
            }

        override val secondaryTitle: String?
            get() {
                // When disabled, the announcement explains how to enable the button; when enabled
                // it gives a send hint instead.
                return if (!view.isEnabled) { "Disabled. Type message to enable".localized() } else null
            }

        override val hint: String?
            get() {
                return if (view.isEnabled) { "Double tap to send".localized() } else null
            }

        override val titleQualifier: String?
            get() {
                return view.contentDescription?.toString()
            }
    }
}
