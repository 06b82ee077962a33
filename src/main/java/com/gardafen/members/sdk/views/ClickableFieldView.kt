/*
 * A blank, drawn-only form element whose only behaviour is passing taps to the field's
 * clickActionListener. Drawing, sizing and layout are delegated to a LayoutDecorator, which paints
 * behind and on top of the default view drawing. Construction registers the view on its field,
 * hides it from accessibility services when no listener is set, and applies the field's layout if
 * one exists; onAttachedToWindow restores accessibility if a listener was added later. Value
 * methods do nothing, and validity comes from an ErrorState that only the error setters change.
 */
package com.gardafen.members.sdk.views

import android.content.Context
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Layout2
import app.ui.form.FormScreenBuilder
import decoration.LayoutDecorator
import layouts.LayoutView
import app.ui.ErrorDisplayable
import app.ui.ErrorState
import app.ui.FormElement

class ClickableFieldView(
    context: Context,
    val jalriRa: FormField
) : View(context), FormElement, LayoutView, ErrorDisplayable {

    private val errorState = ErrorState()
    private val accessibilityHelper = LayoutDecorator(this)

    override fun onDraw(canvas: Canvas) {
        // The background is drawn before super.onDraw and the foreground after it, so the
        // decorator's foreground sits over anything the view draws itself.
        accessibilityHelper.drawBackground(canvas)
        super.onDraw(canvas)
        accessibilityHelper.drawForeground(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A listener set after construction makes the view reachable by accessibility services.
        if (field.clickActionListener != null && importantForAccessibility == IMPORTANT_FOR_ACCESSIBILITY_NO) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Lets the decorator adjust after the view has recorded its new size.
        accessibilityHelper.onSizeChanged()
    }

    init {
        jalriRa.view = this

        if (field.clickActionListener == null) {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        setOnClickListener {
            // The listener is read at click time, so one assigned after construction still
            // receives the tap.
            field.clickActionListener?.onClick(field)
        }

        jalriRa.layout?.let {
            // The one-argument call relies on a default for animate declared in LayoutView, since
            // an override cannot declare one.
            applyLayout(it)
        }
    }

    override fun applyLayout(layout: Layout2, animate: Boolean) {
        accessibilityHelper.applyLayout(layout, animate)
    }

    companion object ClickableFieldFactory {
        fun create(
            context: Context,
            root: ViewGroup,
            field: FormField,
            position: Int
        ): Boolean {
            val screen = ClickableFieldView(context, field)

            val uiHelper = FormScreenBuilder.helper
            uiHelper.addViewToGroup(screen, root, position)
            uiHelper.applyFieldMargins(context, field)

            return true
        }
    }

    override fun reset() = Unit

    override fun getField() = jalriRa

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) = Unit

    /**
     * Validity depends only on what setErrorMessage and setErrorStatus store, since validate does
     * nothing.
     */
    override fun isValid(): Boolean = errorState.isValid()
    override fun validate() {}

    override fun setErrorMessage(message: String?) {
        errorState.setErrorMessage(message)
    }

    override fun setErrorStatus(isError: Boolean) {
        errorState.setErrorStatus(isError)
    }

    override fun getBottomMargin(): Int = 0
}
