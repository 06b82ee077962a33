package com.gardafen.members.sdk.views

import android.widget.CompoundButton
import com.gardafen.members.sdk.data.FormField

/**
 * Keeps a switch field's options in step with its switch: the option named "Y" is picked when it
 * is on and "N" when it is off, and the field text takes the picked option's name. The field
 * view's own listener is told afterwards.
 */
class SwitchCheckedListener(
    private val field: FormField,
    private val fieldView: SwitchFieldView
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val name = if (isChecked) "Y" else "N"
        // Every option is rewritten, so at most the matching one stays selected. If there is no
        // option of that name, none is selected.
        field.options.forEach { it.selected = it.name == name }
        // Without an option of that name, the field text keeps its previous value.
        if (field.options.any { it.name == name }) field.text = name
        // The cast holds only for a ToggleSwitch; any other button throws here.
        fieldView.checkedChangeListener?.onCheckedChanged(buttonView as ToggleSwitch, isChecked)
    }
}
