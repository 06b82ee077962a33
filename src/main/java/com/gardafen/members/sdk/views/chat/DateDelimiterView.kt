package com.gardafen.members.sdk.views.chat

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.display.DensityUtils
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.PulseColors
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * The day between chat messages ("dateDelimiter"): the field title (its text without one)
 * centred between two thin lines. It holds no value.
 */
@SuppressLint("ViewConstructor")
class DateDelimiterView(context: Context, private val field: FormField) : LinearLayout(context), FormElement {

    private val label = TextView(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val lineColor = PulseColors.resolveColor(context, "lightGray")
        addView(line(context, lineColor), LayoutParams(0, DensityUtils.intDpToPx(1), 1f))
        label.text = if (field.title.isNullOrEmpty()) field.text else field.title
        label.setTextColor(PulseColors.resolveColor(context, "darkGray"))
        FontStyle.setFont(label, FontFactory.messageThreadDateFont())
        val margin = DensityUtils.intDpToPx(8)
        addView(label, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(margin, 0, margin, 0)
        })
        addView(line(context, lineColor), LayoutParams(0, DensityUtils.intDpToPx(1), 1f))
        field.view = this
    }

    private fun line(context: Context, color: Int) = View(context).apply {
        setBackgroundColor(color)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    override fun validate() {
        FontStyle.setFont(label, FontFactory.messageThreadDateFont())
    }

    companion object {
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            FormScreenBuilder.addViewToGroup(DateDelimiterView(context, field), root, index)
            FormScreenBuilder.applyFieldMargins(context, field)
            return true
        }
    }
}
