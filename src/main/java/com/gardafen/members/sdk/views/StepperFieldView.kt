package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.AppUtils
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * A number field with minus and plus buttons ("stepper"). The limits and the step come from the
 * field data (min, max, step; 0, no upper limit and 1 without them) and the first value from the
 * field text (the minimum without one). The value sent is the number.
 */
@SuppressLint("ViewConstructor")
class StepperFieldView(context: Context, private val field: FormField) :
    LinearLayout(context), FormElement {

    val min: Int = (AppUtils.getFieldDataValue(field, "min") as? Number)?.toInt() ?: 0
    val max: Int = (AppUtils.getFieldDataValue(field, "max") as? Number)?.toInt() ?: Int.MAX_VALUE
    /**
     * A step of zero or less becomes 1, so each button press moves the value.
     */
    val step: Int = ((AppUtils.getFieldDataValue(field, "step") as? Number)?.toInt() ?: 1).coerceAtLeast(1)

    /**
     * Declared after min, max and step because clamp reads them during construction. Text that is
     * not a whole number falls back to min. With min 0 and max 10, text "15" starts at 10.
     */
    var value: Int = clamp(field.text?.trim()?.toIntOrNull() ?: min)
        private set

    private val titleView = TextView(context)
    private val minusButton = Button(context)
    private val valueView = TextView(context)
    private val plusButton = Button(context)

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        titleView.text = field.title
        FontStyle.setFont(titleView, FontFactory.fieldBodyFont())
        addView(titleView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))

        minusButton.text = "−"
        minusButton.contentDescription = "${field.title} -"
        minusButton.setOnClickListener { setValue(value - step) }
        addView(minusButton)

        valueView.gravity = Gravity.CENTER
        valueView.minEms = 2
        FontStyle.setFont(valueView, FontFactory.fieldHeaderFont())
        addView(valueView)

        plusButton.text = "+"
        plusButton.contentDescription = "${field.title} +"
        plusButton.setOnClickListener { setValue(value + step) }
        addView(plusButton)

        show()
        field.view = this
    }

    /**
     * maxOf keeps a maximum below the minimum from making coerceIn throw; every value then becomes
     * the minimum. With min 5 and max 3, clamp(9) is 5.
     */
    private fun clamp(number: Int): Int = number.coerceIn(min, maxOf(min, max))

    /** Sets the number, kept within the limits; the buttons at a limit are disabled. */
    fun setValue(number: Int) {
        value = clamp(number)
        show()
    }

    private fun show() {
        valueView.text = value.toString()
        minusButton.isEnabled = value > min
        // With no upper limit, plus stays enabled until the value reaches Int.MAX_VALUE.
        plusButton.isEnabled = value < max
    }

    override fun getField(): FormField = field

    /**
     * Sent as the decimal text of the number, e.g. "3".
     */
    override fun getFieldValue(): Any = value.toString()

    /** A number, or a text holding one; anything else leaves the value as it is. */
    override fun setFieldValue(value: Any?) {
        // A Number is cut to an Int, so 2.7 gives 2. Text must hold a whole number, so "2.5" and
        // null leave the value unchanged.
        val number = (value as? Number)?.toInt() ?: value?.toString()?.trim()?.toIntOrNull() ?: return
        setValue(number)
    }

    /**
     * Resets to the minimum, not to the first value taken from the field text.
     */
    override fun reset() = setValue(min)

    override fun getBottomMargin(): Int = 0

    override fun validate() {
        // Only the fonts are applied again; no value is checked.
        FontStyle.setFont(titleView, FontFactory.fieldBodyFont())
        FontStyle.setFont(valueView, FontFactory.fieldHeaderFont())
    }

    companion object {
        const val type = "stepper"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = StepperFieldView(context, field)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
