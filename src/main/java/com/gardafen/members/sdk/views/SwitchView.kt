package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import app.ui.PulseColors

/**
 * The on/off switch of a switch field, in the app's colours.
 */
class SwitchView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    SwitchCompat(context, attrs) {

    /** Told when the switch is turned on or off. */
    fun interface CheckedChangeListener {
        fun onCheckedChanged(view: SwitchView, isChecked: Boolean)
    }

    init {
        // The thumb takes its colour from a checked-state colour list, so it changes colour as
        // isChecked changes.
        thumbTintList = PulseColors.createCheckedColorList(context)
    }
}

/** The switch under the name that the switch field's files use. */
typealias ToggleSwitch = SwitchView
