package com.gardafen.members.sdk.views.form.text.field.container

/**
 * A scheduling field whose choices depend on the time now: the lead time before the first
 * bookable slot can be set, and the shown slot is refreshed when the field starts and stops
 * being current.
 */
interface IntervalControl {
    /** Sets the lead time, in seconds, before the earliest slot that can be picked. */
    fun setTimeInterval(timeInterval2: Float)

    /** The field is shown: restyles the picker texts. */
    fun startInterval()

    /** Recomputes the shown slot, picking the earliest allowed one when there is no value. */
    fun stopInterval()
}
