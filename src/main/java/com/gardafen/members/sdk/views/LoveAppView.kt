package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.FontFactory
import app.ui.FormElement
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField

/**
 * The "do you like the app" prompt ("loveApp"): the field title as the question and one button
 * per option for the answers. An answer is kept as the field value and runs the field's click
 * listener, which sends the member on (to rate the app, or to give feedback).
 */
@SuppressLint("ViewConstructor")
class LoveAppView(context: Context, private val field: FormField) : LinearLayout(context), FormElement {

    private val question = TextView(context)

    /** The value of the picked answer; null until the member answers. */
    var answer: String? = field.options.firstOrNull { it.selected }?.let { it.value ?: it.text }
        /**
         * Only a tap, setFieldValue or reset changes it. An option already picked in the field
         * data gives the starting answer, by its value or else its text.
         */
        private set

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        question.text = field.title
        question.gravity = Gravity.CENTER
        FontStyle.setFont(question, FontFactory.fieldHeaderFont())
        addView(question, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val answers = LinearLayout(context)
        answers.orientation = HORIZONTAL
        answers.gravity = Gravity.CENTER
        field.options.forEach { option ->
            val button = Button(context)
            button.text = option.text
            button.contentDescription = option.accessibilityLabel ?: option.text
            button.setOnClickListener {
                // Compared by identity, so only the tapped option stays picked.
                field.options.forEach { it.selected = it === option }
                // Set before the listener is called, so the listener sees the new answer through
                // getFieldValue.
                answer = option.value ?: option.text
                field.clickActionListener?.onClick(field)
            }
            option.view = button
            // Zero width with equal weights splits the row evenly among the answer buttons.
            answers.addView(button, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(answers, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        field.view = this
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = answer

    override fun setFieldValue(value: Any?) {
        // Only the answer changes. The options' picked flags stay as they are, and the click
        // listener is not called.
        answer = value?.toString()
    }

    override fun reset() {
        answer = null
        // Unlike setFieldValue, reset also clears the picked flags, so the starting answer is not
        // restored from them.
        field.options.forEach { it.selected = false }
    }

    override fun getBottomMargin(): Int = 0

    override fun validate() {
        FontStyle.setFont(question, FontFactory.fieldHeaderFont())
    }

    companion object {
        const val TYPE = "loveApp"

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            val view = LoveAppView(context, field)
            val added = FormScreenBuilder.addFieldToGroup(context, root, index, view, field)
            FormScreenBuilder.applyFieldMargins(context, field)
            return added
        }
    }
}
