package com.gardafen.members.sdk.views.timepicker.base

import android.content.Context
import android.os.Build
import android.widget.NumberPicker
import com.gardafen.members.sdk.views.timepicker.base.OnValueChangeListener as WheelValueListener

/**
 * A scrolling wheel of texts, limited to the indices from [minIndex] to [maxIndex] of its values.
 * The limits take effect on [refresh]; the shown text is [currentValue].
 */
class WheelPicker(context: Context) : NumberPicker(context) {

    private var values: WheelValues? = null
    private var listener: WheelValueListener? = null
    /**
     * Three visible rows by default, used by itemHeight.
     */
    private var wheelItemCount = 3

    var minIndex: Int = 0
    var maxIndex: Int = 0

    /** Text size in sp. */
    var textSize: Int = 0
        set(value) {
            field = value
            // NumberPicker.setTextSize exists only from Android Q; on older versions the size is
            // stored but not applied. 16 sp at a scaled density of 2 gives 32 px.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && value > 0) {
                setTextSize(value * resources.displayMetrics.scaledDensity)
            }
        }

    val isWrapping: Boolean
        get() = wrapSelectorWheel

    /** The height of one row of the wheel. */
    val itemHeight: Float
        get() = if (height > 0) height.toFloat() / wheelItemCount else 0f

    /** The shown text; empty before the wheel has values. */
    val currentValue: String
        get() = values?.getValue(minIndex + (value - minValue)) ?: ""

    init {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        super.setOnValueChangedListener { _, oldVal, newVal ->
            val wheel = values ?: return@setOnValueChangedListener
            // oldVal and newVal are offsets from minIndex, so minIndex is added before looking up
            // the texts.
            listener?.onValueChanged(this, wheel.getValue(minIndex + oldVal), wheel.getValue(minIndex + newVal))
        }
    }

    fun setAdapter(values: WheelValues) {
        this.values = values
        refresh()
    }

    fun setWheelItemCount(count: Int) {
        wheelItemCount = count
    }

    fun setOnValueChangedListener(listener: WheelValueListener) {
        this.listener = listener
    }

    /** Shows the texts from minIndex to maxIndex, keeping the shown text when it is still among them. */
    fun refresh() {
        val wheel = values ?: return
        // Read before the limits change, because currentValue uses the old minIndex and range.
        val shown = currentValue
        // If maxIndex is below minIndex, the wheel still holds one entry.
        val count = (maxIndex - minIndex + 1).coerceAtLeast(1)
        // The old texts are cleared before the range changes, so they are never paired with a
        // longer range than they hold.
        displayedValues = null
        minValue = 0
        maxValue = count - 1
        displayedValues = Array(count) { wheel.getValue(minIndex + it) }
        // If the old text is no longer within the limits, the wheel stays at whatever offset
        // NumberPicker kept.
        if (shown.isNotEmpty()) setValue(shown)
    }

    /** Shows that text if the wheel holds it within its limits; otherwise the wheel stays put. */
    fun setValue(text: String) {
        val wheel = values ?: return
        // If maxIndex is below minIndex, the loop does not run and nothing changes.
        for (offset in 0..(maxIndex - minIndex)) {
            if (wheel.getValue(minIndex + offset) == text) {
                value = offset
                return
            }
        }
    }
}
