package com.gardafen.members.sdk.views

/**
 * Told when the picked option of a choice field changes.
 */
fun interface SelectionChangeListener {
    /**
     * No value is passed; the listener reads the picked option from the field.
     */
    fun onSelectionChanged()
}
