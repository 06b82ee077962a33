package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import app.ui.FontFactory
import com.gardafen.members.sdk.data.FontStyle

/**
 * A number picker that tells one listener whenever the user settles on a new value, and whose
 * [position] is the index of the shown choice.
 */
class ObservableNumberPicker @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : NumberPicker(context, attrs) {

    /** Told after the picked value changed. */
    fun interface OnNumberPickerActionListener {
        fun onNumberPickerAction()
    }

    var onNumberPickerActionListener: OnNumberPickerActionListener? = null

    /** The index of the shown choice. */
    var position: Int
        get() = value
        set(index) {
            // The index is pinned to the picker's ends. maxOf stops a maximum below the minimum
            // from making coerceIn throw. With min 0 and max 4, 7 becomes 4 and -1 becomes 0.
            value = index.coerceIn(minValue, maxOf(minValue, maxValue))
        }

    init {
        // A value reported again unchanged does not reach the listener.
        setOnValueChangedListener { _, oldValue, newValue ->
            if (oldValue != newValue) onNumberPickerActionListener?.onNumberPickerAction()
        }
    }

    /**
     * Gives the picker's text children the body font again and returns how many children it
     * has.
     */
    fun countChildren(): Int {
        applyFont(this)
        return childCount
    }

    private fun applyFont(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            // Nested groups are searched too, so an input field at any depth gets the font.
            when (val child = group.getChildAt(i)) {
                is EditText -> FontStyle.setFont(child, FontFactory.fieldBodyFont())
                is ViewGroup -> applyFont(child)
            }
        }
    }
}
