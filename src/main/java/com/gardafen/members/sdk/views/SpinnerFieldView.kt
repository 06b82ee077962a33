/*
 * Puts a progress spinner in a form as an element with no value, so getting, setting, reset and
 * validate do nothing. create adds it to root and applies the field margins. Once attached, the
 * view sets its layout params to a square of the icon-size dimension and repeats the margin step.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import app.res.ViewIds
import app.screens2.ScreenHost
import app.ui.FormElement
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.spinner.ProgressSpinner

class SpinnerFieldView(context: Context, private val field: FormField, val controller: ScreenHost) : ProgressSpinner(context), FormElement {

    companion object Factory {
        var tagName = "spinner"
            private set
        /**
         * Reads the dimension resource that onAttachedToWindow uses as both the width and the
         * height of the spinner.
         */
        fun getIconSize(context: Context) = context.resources.getDimensionPixelSize(ViewIds.iconSize)

        /** The size in px of a field's progress spinner. */
        fun spinnerSize(context: Context) = context.resources.getDimensionPixelSize(ViewIds.spinnerSize)

        fun create(context: Context, root: ViewGroup, field: FormField, viewId: Int, controllerActions: ScreenHost) =
                SpinnerFieldView(context, field, controllerActions).run {
                    FormScreenBuilder.helper.addViewToGroup(this, root, viewId)
                    FormScreenBuilder.helper.applyFieldMargins(context, field)
                    true
                }
    }

    init {
        field.view = this
    }

    override fun getBottomMargin(): Int = 0


    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null
    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun validate() {
        // Expecting: do nothing.
    }

    /**
     * Runs after create has added the view, so layoutParams is already set and is changed in
     * place; horizontal centring applies only inside a LinearLayout.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val iconSize = getIconSize(context)
        layoutParams.width = iconSize
        layoutParams.height = iconSize

        FormScreenBuilder.helper.applyFieldMargins(context, field)

        if (layoutParams is LinearLayout.LayoutParams) {
            (layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_HORIZONTAL
        }
    }

}
