package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.screens2.ScreenHost
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.ActivityBase
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView

/**
 * A label row ("formTextLabel"): the field title as a text label (with its links and styles) and,
 * under it, the field text as its value, for example "Member ID" over "12345". It holds no value
 * of its own.
 */
@SuppressLint("ViewConstructor")
class FormTextLabelView(context: ActivityBase, private val field: FormField, host: ScreenHost) :
    LinearLayout(context), FormElement {

    /**
     * Public, so callers can reach the title label itself.
     */
    val label = FormTextLabelTextView(context, field, host)
    private val valueView = TextView(context)

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        FontStyle.setFont(valueView, FontFactory.fieldBodyFont())
        valueView.setTextColor(PulseColors.resolveColor(context, field.textColor))
        addView(valueView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Runs after the value view is added, so the field's own text sets the value's visibility
        // from the start.
        setText(field.text)

        field.view = this
    }

    /** Shows the value under the title; an empty value takes no room. */
    fun setText(text: String?) {
        valueView.text = text
        // GONE rather than INVISIBLE, so a label without a value is only as tall as its title.
        valueView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    override fun getField(): FormField = field

    /**
     * Always null: this view sends nothing, and setFieldValue leaves the shown text alone; setText
     * changes it.
     */
    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    /**
     * Only the value font is reapplied; the title label keeps its own styling.
     */
    override fun validate() {
        FontStyle.setFont(valueView, FontFactory.fieldBodyFont())
    }

    companion object {
        const val TYPE = "formTextLabel"
        /**
         * The same string as TYPE, under a second name.
         */
        const val TYPE_NAME = TYPE

        fun addToRoot(context: ActivityBase, root: ViewGroup, field: FormField, index: Int, host: ScreenHost): Boolean {
            val view = FormTextLabelView(context, field, host)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
