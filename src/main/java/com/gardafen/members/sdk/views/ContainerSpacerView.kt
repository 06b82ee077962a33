package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.ui.FormElement
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField

/**
 * Empty space inside a field container ("containerSpacer"). Anchored between two fields it
 * stretches to fill the space between them; it shows nothing and holds no value.
 */
@SuppressLint("ViewConstructor")
class ContainerSpacerView(context: Context, private val field: FormField) : View(context), FormElement {

    init {
        // The spacer has nothing to read, so screen readers skip it.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Registers itself as the field's view, as the other field views do.
        field.view = this
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    override fun validate() {}

    companion object {
        /**
         * Always reports success. The spacer goes into root at the given index.
         */
        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int): Boolean {
            FormScreenBuilder.addViewToGroup(ContainerSpacerView(context, field), root, index)
            return true
        }
    }
}
