/*
 * Shows a read-only text message as a form field. The view inflates a layout, puts the field's
 * text into it in a small regular font, and registers itself as the field's view. create adds the
 * view through the form builder, always applies margins and returns whatever addFieldToGroup
 * reports. localizedUnreadMessage makes a standalone field of type "unread_message" whose text is
 * localised through the app theme.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import accessibility.ViewAccessibilityDelegate
import androidx.core.view.ViewCompat
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import app.ui.form.FormScreenBuilder
import app.res.R
import app.ui.FontFactory

class MessageField(context: Context, jalriRa: FormField): FrameLayout(context) {
    companion object {
        fun localizedUnreadMessage(): FormField {
            val field = FormField()

            field.type = "unread_message"
            field.text = SdkTracker.appTheme.localize("Unread message")

            return field
        }

        fun create(context: Context, root: ViewGroup, field: FormField, position: Int): Boolean {
            val messageField = MessageField(context, field)

            val builder = FormScreenBuilder

            // Unlike the other fields' create methods, this returns the builder's result rather
            // than a fixed true. Margins are applied whatever the root type is.
            val handled = builder.addFieldToGroup(context, root, position, messageField, field)

            builder.applyFieldMargins(context, field)

            return handled
        }
    }

    init {
        jalriRa.view = this

        // inflate attaches the layout's views to this FrameLayout, so the findViewById below
        // searches them.
        inflate(context, R.layout.message_view, this)

        val textField = findViewById<TDTextView>(R.id.message_text)

        textField.text = jalriRa.text

        FontStyle.setFont(textField, FontFactory.fontRegular().withSmallBodySize(context))

        jalriRa.view = this

        ViewCompat.setAccessibilityDelegate(textField, ViewAccessibilityDelegate(
            textField))
    }
}
