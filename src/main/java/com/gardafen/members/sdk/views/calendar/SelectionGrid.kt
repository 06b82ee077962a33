package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.GridLayout
import app.display.DensityUtils.intDpToPx
import app.ui.util.setPressedState

/**
 * Grid layout of selectable items
 *
 * This class creates views from a list of string tokens and manages one selection at a time
 */
class SelectionGrid(context: Context?, attrs: AttributeSet?) : GridLayout(context, attrs) {

    fun interface OnTimeClickListener {
        fun onTimeClick(time: String)
    }

    fun interface ItemValidator {
        fun isValid(value: String): Boolean
    }

    private var spacing = 0
    private var verticalSpacing = 0
    private var cellWidth = 0
    private var selectedView: ColorStateTextView? = null
    var selectedValue: String? = null
        private set
    private var selections: List<String>? = null
    private var onTimeClickListener: OnTimeClickListener? = null
    private var itemValidator: ItemValidator? = null

    /**
     * Removes any children and adds the preset list of items with equal widths,
     * accounting for padding and margin
     */
    private fun populateItems() {
        // Children are rebuilt from scratch on every call, so any view held from a previous pass
        // is detached and no longer receives clicks.
        removeAllViews()
        val padding_x: Int = intDpToPx(6)
        val padding_y: Int = intDpToPx(12)
        var i = 0
        // With no list set yet the grid is left empty; the early return comes after removeAllViews
        // so stale children never survive.
        val selections = selections ?: return
        for (selection in selections) {
            val item = ColorStateTextView(context)
            item.text = selection
            item.setOnClickListener {
                select(item)
                onTimeClickListener?.onTimeClick(item.text.toString())
            }
            item.gravity = Gravity.CENTER
            // The running index decides the column, so margins depend on the order items appear in
            // the list.
            item.layoutParams = createLayoutParams(i++)
            item.setPadding(padding_x, padding_y, padding_x, padding_y)
            // Re-applies a remembered value after a rebuild, so a selection made before layout or
            // a width change is restored on the new view.
            if (selectedValue == selection) {
                select(item)
            }
            val iv = itemValidator
            if (iv != null) {
                // A selected item stays enabled even when the validator rejects it, so the current
                // choice never appears greyed out.
                item.isEnabled = item.isSelected || iv.isValid(selection)
            }
            addView(item)
        }
    }

    private fun createLayoutParams(itemIndex: Int): MarginLayoutParams {
        var leftMargin = spacing / 2
        var rightMargin = spacing / 2
        // With three columns, index 4 gives column 1, an interior cell that keeps half the spacing
        // on both sides; edge columns drop their outer margin.
        val columnIndex = itemIndex % columnCount
        if (columnIndex == 0) {
            leftMargin = 0
        } else if (columnIndex == columnCount - 1) {
            rightMargin = 0
        }

        val params = MarginLayoutParams(cellWidth, LayoutParams.WRAP_CONTENT)
        params.setMargins(leftMargin, verticalSpacing / 2, rightMargin, verticalSpacing / 2)
        return params
    }

    private fun select(item: ColorStateTextView) {
        // Re-selecting the current view is a no-op, so the previous view is never deselected and
        // then reselected.
        if (item === selectedView) return
        selectedValue = item.text.toString()
        selectedView?.isSelected = false
        selectedView = item
        item.isSelected = true
    }

    fun clearSelection() {
        selectedView?.isSelected = false
        selectedView = null
        selectedValue = null
    }

    fun selectValue(value: String) {
        val items = selections
        if (items != null) {
            // If the item isn't in our list, ignore the selection request
            if (!items.contains(value)) {
                return
            }
        }
        // The value is stored even when no child matches yet, so populateItems can select it once
        // the views exist.
        selectedValue = value

        for (i in 0 until childCount) {
            val tv = getChildAt(i)
            if (tv is ColorStateTextView) {
                if (tv.text == value) {
                    select(tv)
                    break
                }
            }
        }
    }

    /**
     * @param horizontal Horizontal spacing between the children
     * @param vertical   Vertical spacing between the children
     */
    fun setSpacing(horizontal: Int, vertical: Int) {
        spacing = horizontal
        verticalSpacing = vertical
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {

            // Width of a column is total width minus total spacing, divided by the number of columns
            val cellWidth = (width - (columnCount - 1) * spacing) / columnCount
            // Views are rebuilt only when the cell width really changes, which avoids endless
            // relayout from adding children during layout.
            if (this.cellWidth != cellWidth) {
                this.cellWidth = cellWidth
                populateItems()
            }
        }
    }

    fun setErrorStatus(error: Boolean) {
        for (i in 0 until childCount) {
            getChildAt(i).setPressedState(error)
        }
    }

    fun setSelections(selections: List<String>) {
        this.selections = selections

        // Clear user selection because it may not be in new list
        clearSelection()

        // Populate items immediately if view has been computed, otherwise this will happen after layout pass
        if (cellWidth != 0) {
            populateItems()
        }
    }

    fun hasSelection(): Boolean {
        return selectedView != null
    }

    fun setItemValidationListener(itemValidationListener: ItemValidator) {
        itemValidator = itemValidationListener
    }

    fun setOnTimeClickListener(onTimeClickListener: OnTimeClickListener) {
        this.onTimeClickListener = onTimeClickListener
    }
}
