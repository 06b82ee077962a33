/*
 * Provides a single-choice variant of CheckboxFieldGroupView whose options are CheckBoxFieldButton
 * views in radio-button mode. The selected option is the first one, in field.options order, whose
 * view reports checked. When a button is picked, clearOptionErrors sends an "onItemSelect" action
 * for it through the ScreenHost and unchecks every other checked button. It then lets the parent
 * clear errors and finally notifies the optional selection listener. getFieldValue and
 * getSelectedFieldName both return null when nothing is checked.
 */
package com.gardafen.members.sdk.views

import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import fieldaction.FieldActionEvent
import app.ui.form.FormScreenBuilder
import app.screens2.ScreenHost
import app.ui.util.getActionEventStates

class RadioButtonField(activity: MainActivity, controller: ScreenHost, field: FormField): CheckboxFieldGroupView(activity, field, controller)  {

    private var selectionListener: SelectionChangeListener? = null

    companion object
    {
        val typeName: String
            get() = TYPE_NAME

        private var TYPE_NAME = "formRadioButtons"

        // Always returns true. Margins are applied only when the root is a ConstraintLayout.
        fun create(context: MainActivity, root: ViewGroup, field: FormField, position: Int, controllerActions: ScreenHost): Boolean
        {
            val fieldView  = RadioButtonField(
                context,
                controllerActions,
                field)
            val builder = FormScreenBuilder
            builder.addViewToGroup(fieldView, root, position)

            if (root is ConstraintLayout)
                builder.applyFieldMargins(context, field)

            return true
        }
    }

    /**
     * Options whose view is not a CheckBoxFieldButton are skipped. If several are checked, the
     * earliest one wins.
     */
    private fun getSelectedFieldOption(): com.gardafen.members.sdk.data.FieldOption? {
        for (option in field.options)
        {
            val view = option.view

            if (view is CheckBoxFieldButton && view.isChecked)
            {
                return option
            }
        }

        return null
    }

    override fun clearOptionErrors(view: CheckBoxFieldButton) {
        for (option in field.options)
        {
            val ov = option.view

            if (ov is CheckBoxFieldButton)
            {
                // The action carries the option's name and the field's action-event states. It is
                // sent while other buttons may still be checked, because unchecking happens in the
                // same loop.
                if (ov == view)
                {
                    val action = FieldActionEvent("onItemSelect", option.name)
                    controller.handleActionEvent(action, field.getActionEventStates())
                }
                else if (ov.isChecked)
                {
                    ov.isChecked = false
                }
            }
        }

        super.clearOptionErrors(view)

        // The listener runs last, so it sees the new single selection and the parent's error
        // clearing.
        selectionListener?.onSelectionChanged()
    }

    override fun getFieldValue(): String? {
        return getSelectedFieldOption()?.value
    }

    override fun isEditable(): Boolean {
        // Returns false while no option is checked, and true once any option is selected.
        return getFieldValue() != null
    }

    override val checkboxMode: CheckBoxFieldButton.CheckboxMode
        get() = CheckBoxFieldButton.CheckboxMode.MODE_RADIOBUTTON

    fun getSelectedFieldName(): String? {
        return getSelectedFieldOption()?.name
    }

    fun setSelectionChangeListener(listener: SelectionChangeListener) {
        selectionListener = listener
    }
}
