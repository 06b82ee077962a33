package com.gardafen.members.sdk.views.form.text.field.container

import android.widget.ImageView
import com.gardafen.members.sdk.views.DropDownSelectedListener
import com.gardafen.members.sdk.views.DropDownView
import com.gardafen.members.sdk.views.spinner.ProgressSpinner
import fieldaction.FieldProperty

/**
 * A field container whose value is picked from a list of options in a dropdown.
 */
interface DropDownField : FieldContainer, LoadingField {
    val dropDown: DropDownView
    val downArrow: ImageView
    val spinner: ProgressSpinner
    /**
     * Either listener may be null, and then nobody is told of selections or spinner events.
     */
    var dropDownSelectedListener: DropDownSelectedListener?
    var spinnerEventListener: DropDownView.SpinnerEventsListener?

    /** Selects the option at that index and marks it as the selected option of the field. */
    fun setDropdownSelection(selectedOption: Int)

    /** Replaces the options with the ones in the property's data. */
    fun setItems(property: FieldProperty)

    /** Closes the dropdown if it is open. */
    fun reset()

    /** Told whenever the shown value of a field changes. */
    fun interface ItemChangedListener {
        // Text containers use this too, through TextInputFieldView's itemChangedListener.
        fun onItemChanged()
    }
}
