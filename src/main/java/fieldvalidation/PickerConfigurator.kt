/*
 * Configures ObservableNumberPicker instances as the AM/PM, day, hour and minute wheels of a date
 * and time selection. Each configure method applies the divider colour and maps the index range
 * from 0 to size minus 1 onto a label array. It also turns off wheel wrapping, blocks focus to
 * child views and installs a listener that forwards every picker action to the caller's
 * dateWasSelected callback. Finally it restores the given position when there is one. The spinner
 * is changed in place and returned, and the object itself keeps no state.
 */
package fieldvalidation

import android.view.ViewGroup
import app.ui.SdkUtils
import com.gardafen.members.sdk.views.ObservableNumberPicker

object PickerConfigurator {

    @JvmStatic
    fun configureAmPmPicker(
        spinner: ObservableNumberPicker,
        amPmChoices: Array<String>,
        amPmChoicesLabels: Array<String>,
        currentPosition: Int,
        dividerColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        SdkUtils.setDividerColor(spinner, dividerColor)
        spinner.minValue = 0
        // The range is sized from the choices array while the wheel shows the labels array at the
        // same indices, so two choices give a range of 0 to 1. The labels should have one entry
        // per choice.
        spinner.maxValue = amPmChoices.size - 1
        spinner.displayedValues = amPmChoicesLabels
        spinner.wrapSelectorWheel = false
        // Child views cannot take focus, so the value changes only through the wheel itself.
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        // The listener ignores which action fired and always calls the callback.
        spinner.onNumberPickerActionListener =
            ObservableNumberPicker.OnNumberPickerActionListener { onAmPmSelected(dateWasSelected) }
        // A value of -1 means there is no current selection, so the picker keeps its default
        // position.
        if (currentPosition != -1) {
            spinner.position = currentPosition
        }
        return spinner
    }

    @JvmStatic
    fun configureDayPicker(
        spinner: ObservableNumberPicker,
        dayChoices: Array<String>,
        dayChoicesLabels: Array<String>,
        currentPosition: Int,
        dividerColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        SdkUtils.setDividerColor(spinner, dividerColor)
        spinner.minValue = 0
        // Here the labels are assigned before maxValue, which is the reverse of the order in the
        // other three methods.
        spinner.displayedValues = dayChoicesLabels
        spinner.maxValue = dayChoices.size - 1
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        spinner.onNumberPickerActionListener =
            ObservableNumberPicker.OnNumberPickerActionListener { onDaySelected(dateWasSelected) }
        if (currentPosition != -1) {
            spinner.position = currentPosition
        }
        return spinner
    }


    @JvmStatic
    fun configureHourPicker(
        spinner: ObservableNumberPicker,
        hourChoices: Array<String>,
        currentPosition: Int,
        dividerColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        SdkUtils.setDividerColor(spinner, dividerColor)
        spinner.minValue = 0
        // Hours have no separate label array, so the choices array itself is displayed.
        spinner.maxValue = hourChoices.size - 1
        spinner.displayedValues = hourChoices
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        spinner.onNumberPickerActionListener =
            ObservableNumberPicker.OnNumberPickerActionListener { onHourSelected(dateWasSelected) }
        if (currentPosition != -1) {
            spinner.position = currentPosition
        }
        return spinner
    }


    @JvmStatic
    fun configureMinutePicker(
        spinner: ObservableNumberPicker,
        minuteChoices: Array<String>,
        currentPosition: Int,
        dividerColor: Int,
        dateWasSelected: () -> Unit
    ): ObservableNumberPicker {
        SdkUtils.setDividerColor(spinner, dividerColor)
        spinner.minValue = 0
        // As with hours, the minute choices are used directly as the displayed labels.
        spinner.maxValue = minuteChoices.size - 1
        spinner.displayedValues = minuteChoices
        spinner.wrapSelectorWheel = false
        spinner.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        spinner.onNumberPickerActionListener =
            ObservableNumberPicker.OnNumberPickerActionListener { onMinuteSelected(dateWasSelected) }
        if (currentPosition != -1) {
            spinner.position = currentPosition
        }
        return spinner
    }

    /**
     * Each of these private forwarders only calls the callback. They give every wheel its own
     * named entry point.
     */
    private fun onAmPmSelected(onDateSelected: () -> Unit) {
        onDateSelected()
    }

    private fun onDaySelected(onDateSelected: () -> Unit) {
        onDateSelected()
    }

    private fun onHourSelected(onDateSelected: () -> Unit) {
        onDateSelected()
    }

    private fun onMinuteSelected(onDateSelected: () -> Unit) {
        onDateSelected()
    }
}
