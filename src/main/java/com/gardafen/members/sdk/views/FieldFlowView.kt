package com.gardafen.members.sdk.views

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import app.display.DensityUtils
import app.ui.FormElement
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.data.FormField

/**
 * A group of fields laid out one after another and wrapped onto new lines ("flow"), like words
 * in a sentence. The fields are the container fields of the field's first layout; each is built
 * as any other field of the screen. The group itself holds no value.
 */
@SuppressLint("ViewConstructor")
class FieldFlowView(context: Context, private val field: FormField) : ConstraintLayout(context), FormElement {

    private val flow = Flow(context)

    init {
        // The container has its own generated id.
        id = View.generateViewId()
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val gap = DensityUtils.intDpToPx(GAP_DP)
        flow.id = View.generateViewId()
        // Lines wrap when full. Packed chains with a bias of 0 put each line against the start
        // edge.
        flow.setWrapMode(Flow.WRAP_CHAIN)
        flow.setHorizontalStyle(Flow.CHAIN_PACKED)
        flow.setHorizontalBias(0f)
        flow.setHorizontalGap(gap)
        flow.setVerticalGap(gap)
        // A width of 0 with both edges tied to the parent makes the flow span the container, so
        // lines wrap at the container's width.
        addView(flow, LayoutParams(0, LayoutParams.WRAP_CONTENT).apply {
            startToStart = LayoutParams.PARENT_ID
            endToEnd = LayoutParams.PARENT_ID
            topToTop = LayoutParams.PARENT_ID
        })
        field.view = this
    }

    /** Builds the grouped fields with the builder and hands them to the flow in their order. */
    fun addFields(builder: FormScreenBuilder, fields: List<FormField>) {
        val ids = ArrayList<Int>()
        for (child in fields) {
            builder.addRow(this, null, child)
            // A field for which the builder set no view is left out of the flow.
            child.view?.let { ids.add(it.id) }
        }
        // Replaces any earlier list, so the flow holds only the fields of the last call.
        flow.referencedIds = ids.toIntArray()
    }

    override fun getField(): FormField = field

    override fun getFieldValue(): Any? = null

    override fun setFieldValue(value: Any?) {}

    override fun reset() {}

    override fun getBottomMargin(): Int = 0

    override fun validate() {}

    companion object {
        private const val GAP_DP = 8

        fun addToRoot(context: Context, root: ViewGroup, field: FormField, index: Int, builder: FormScreenBuilder): Boolean {
            val view = FieldFlowView(context, field)
            FormScreenBuilder.addViewToGroup(view, root, index)
            FormScreenBuilder.applyFieldMargins(context, field)
            // Only the first layout's container fields are used. Without layouts the flow is
            // empty.
            view.addFields(builder, field.fieldLayouts.firstOrNull()?.containerFields.orEmpty())
            return true
        }
    }
}
