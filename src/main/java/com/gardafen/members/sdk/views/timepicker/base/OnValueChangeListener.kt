package com.gardafen.members.sdk.views.timepicker.base

/**
 * Told with the old and new text whenever a wheel settles on another value.
 */
interface OnValueChangeListener {
    /**
     * Texts, not positions, are passed; WheelPicker adds minIndex to the wheel offsets before
     * looking them up.
     */
    fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String)
}
