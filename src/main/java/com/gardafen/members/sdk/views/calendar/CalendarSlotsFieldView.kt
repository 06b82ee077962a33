package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.datefield.DayTimeSlotField
import app.res.LayoutRes
import app.screens2.ScreenHost
import app.ui.TimeSlotCalculator
import app.ui.form.FormScreenBuilder
import app.ui.util.localize
import com.squareup.timessquare.CalendarPickerView as CalendarPicker
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Form field for picking a day in a calendar and then one of the time slots offered for that day.
 */
class CalendarSlotsFieldView(
        activityBase: MainActivity2,
        field: FormField,
        baseViewController: ScreenHost
) : CalendarFieldView<DayTimeSlotField>(activityBase, field, baseViewController) {

    /**
     * Holds an ISO value from setFieldValue until the time grid's first layout; cleared once
     * applied so it is used at most once.
     */
    private var pendingTime: String? = null

    companion object {
        var FORM_KEY = "formCalendarPickerSlots"
            private set

        fun createAndAttach(context: MainActivity2, root: ViewGroup, field: FormField, index: Int, controllerActions: ScreenHost): Boolean {
            val fieldView = CalendarSlotsFieldView(context, field, controllerActions)
            FormScreenBuilder.addViewToGroup(fieldView, root, index)
            if (root is ConstraintLayout) {
                FormScreenBuilder.applyFieldMargins(context, field)
            }
            return true
        }
    }

    init {
        initialize(activityBase)

        calendarPickerView?.setOnDateSelectedListener(object : CalendarPicker.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                showTimesForDate(date)
            }

            override fun onDateUnselected(date: Date) {
            }
        })

        // A value set before the time grid was laid out is applied once layout happens.
        timeSelectionGrid?.addOnLayoutChangeListener(object: View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener removes itself on the first layout call, so a value set after that
                // first layout stays in pendingTime and is not applied by this listener.
                timeSelectionGrid?.removeOnLayoutChangeListener(this)
                pendingTime?.let { time ->
                    setValue(time)
                    pendingTime = null
                }
            }
        })
    }

    override fun getLayout() = LayoutRes.calendarSlotsView

    override fun createDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): DayTimeSlotField = DayTimeSlotField(fieldDataJ, timeZone)

    override fun getErrorTitle(): String {
        return if (calendarPickerView?.selectedDate == null) {
            super.getErrorTitle()
        } else {
            localize("Visit time").orEmpty()
        }
    }

    override fun getFieldErrorMessage(): String? = if (calendarPickerView?.selectedDate == null) {
            localize("Please pick a date.")
        } else {
            localize("You must select at least one time slot before you can continue.")
        }

    override fun getFieldValue(): Any? {
        // A missing time grid does not block the value on its own; without a selected day, or with
        // a grid but no selection, the field reports no value.
        if (calendarPickerView?.selectedDate == null || timeSelectionGrid != null && timeSelectionGrid?.hasSelection() != true) {
            // Nope, you must pick both day and time!
            return null
        }
        val selectedTime = timeSelectionGrid?.selectedValue ?: return null

        // Construct the full value for this slot as it appears in the JSON;
        // the actual date object (timezone) may be different from the one used to display the data.
        val selDate = DateTime(calendarPickerView?.selectedDate)

        // Read time and day from separate objects as that's where they're actually kept.
        val calTime = Calendar.getInstance(targetTimeZone)
        // An unparseable time gives no value rather than a midnight slot.
        calTime.time = calendarDataModel.timeFormat.parse(selectedTime) ?: return null

        // Year, month and day come from the picker's date and hour and minute from the slot text,
        // all set in targetTimeZone. Joda months run 1..12 and Calendar months 0..11, so March (3)
        // is stored as 2.
        val cal = TimeSlotCalculator.midnight(targetTimeZone).apply {
            // Apply day from one object, time from another.
            set(Calendar.MONTH, selDate.monthOfYear - 1)
            set(Calendar.DAY_OF_MONTH, selDate.dayOfMonth)
            set(Calendar.YEAR, selDate.year)

            set(Calendar.HOUR_OF_DAY, calTime[Calendar.HOUR_OF_DAY])
            set(Calendar.MINUTE, calTime[Calendar.MINUTE])
        }

        // Emitted in the model's ISO format in targetTimeZone, not the display zone of the picker.
        return calendarDataModel.iso8601Format.format(cal.time)
    }

    /**
     * Null, non-string and empty values are ignored and leave any earlier pending value in place.
     */
    override fun setFieldValue(value: Any?) {
        // Deferred until the time grid has been laid out.
        if (value is String && value.isNotEmpty()) {
            pendingTime = value
        }
    }

    private fun showTimesForDate(date: Date) {
        showVisitTimes(date)

        setErrorStatus(false)
        beginTransition()

        val times = calendarDataModel.getTimesForDay(date)
        times?.let { timeSelectionGrid?.setSelections(times) }

        timeSelectionGrid?.visibility = View.VISIBLE

        // Wipe error framing when the time is selected.
        timeSelectionGrid?.setOnTimeClickListener {
            setErrorStatus(false)
        }
    }

    /**
     * The incoming ISO string is parsed as UTC on a clone, so the shared model formatter keeps its
     * own zone. Day and time are then taken from that parsed instant.
     */
    private fun setValue(isoDate: String) {
        val fmt = calendarDataModel.iso8601Format.clone() as SimpleDateFormat
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        val date = fmt.parse(isoDate)

        // In order for the times to show, both the date picker and the time picker must be
        // set in the UI; then the time can be selected in the grid.
        val time = calendarDataModel.timeFormat.format(date)
        // The date must be selected and its times shown before selectValue, or the grid has no
        // matching slot to select.
        calendarPickerView?.selectDate(date)
        showTimesForDate(date)
        timeSelectionGrid?.selectValue(time)
    }

    override fun isEditable(): Boolean {
        // Editable only when a complete day-and-time value can be built.
        return getFieldValue() != null
    }
}
