/*
 * Builds a multi-line form of the plain text input row. It keeps everything TextInputFieldView
 * sets up, then changes the input in its own init to wrap text over several lines, with sentence
 * capitals, top-start alignment and a minimum height in lines. Both the input and the row then
 * size themselves to their content. The field's length limits are read at construction and exposed
 * through FieldTextContract.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import app.base.BaseScreen
import app.ui.getMaxLength
import app.ui.getMinLength
import app.ui.getNumberOfLines
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView

/**
 * Multi-line text input that grows with its text, with the length limits of the field's
 * min_length and max_length data.
 */
@SuppressLint("ViewConstructor")
class TextAreaFieldContainer(
    mainAct: MainActivity2,
    controller: BaseScreen?,
    jalriRa: FormField,
    host: FormFieldView,
) : TextInputFieldView(mainAct, host, controller, jalriRa), FieldTextContract {

    /**
     * Read once when the view is built, so later changes to the field data are not seen. The
     * typing limit itself is the LengthFilter set by the superclass.
     */
    override val minLen: Int? = jalriRa.getMinLength()
    override val maxLen: Int? = jalriRa.getMaxLength()

    init {
        val input = textInputView
        // This runs after TextInputFieldView's init and overrides its single-line setting; without
        // it the text would not wrap.
        input.isSingleLine = false
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        input.gravity = Gravity.TOP or Gravity.START
        // With no line count in the field data, the area is at least DEFAULT_LINES (four) lines
        // tall.
        input.minLines = jalriRa.getNumberOfLines() ?: DEFAULT_LINES
        // The cast holds because the superclass gave the input LinearLayout.LayoutParams. Its
        // weight of 1 is kept, and only the height changes from MATCH_PARENT to wrap content.
        input.layoutParams = (input.layoutParams as LinearLayout.LayoutParams).apply {
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        // The row grows with the text instead of keeping the one-line height.
        layoutParams = layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
    }

    private companion object {
        const val DEFAULT_LINES = 4
    }
}
