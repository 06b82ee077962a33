/*
 * Builds an underlined, tappable title line from a FormField and registers itself as that field's
 * view. addToRoot creates it, hands it to FormScreenBuilder for insertion, then applies the
 * field's margins. The value, reset and margin methods of FormElement are empty or zero because
 * the link holds no input.
 */
package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * A link line ("formLink"): the field title, underlined in the field's colour (the primary colour
 * without one). A tap runs the field's action through its click listener. It holds no value.
 */
@SuppressLint("ViewConstructor")
class FormLinkView(context: Context, private val field: FormField) : AppCompatTextView(context), FormElement {

    init {
        text = field.title
        FontStyle.setFont(this, FontFactory.fieldBodyFont())
        // An empty colour string also falls back to the primary colour instead of going to
        // resolveColor.
        val color = if (field.color.isNullOrEmpty()) PulseColors.getPrimaryColor(context)
        else PulseColors.resolveColor(context, field.color)
        setTextColor(color)
        // OR keeps the flags already set and adds the underline.
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        // Only a null label falls back to the title, so an empty label is kept.
        contentDescription = field.accessibilityLabel ?: field.title
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The listener is read at tap time, so one set later still runs, and with none a tap does
        // nothing.
        setOnClickListener { field.clickActionListener?.onClick(field) }
        field.view = this
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    override fun validate() {
        // Validation only reapplies the body font and never rejects anything.
        FontStyle.setFont(this, FontFactory.fieldBodyFont())
    }

    companion object {
        const val TYPE = "formLink"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = FormLinkView(context, field)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            // Margins are applied even when the add reports false.
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
