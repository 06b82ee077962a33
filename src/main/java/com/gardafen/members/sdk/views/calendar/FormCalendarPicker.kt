/*
 * Form field that collects one date and time per placeholder: a SelectionHeader lists the items, a
 * calendar picks the day and a grid picks the time slot for the header's current item. The
 * listeners set up in init tie them together. Choosing a date refreshes the slots, clicking a slot
 * stores it and advances the header, and switching header items moves the calendar and restores
 * the remembered slot. selectedTimes holds the slot text per header index. Values go in and out as
 * a map from the model's name values to UTC timestamps.
 */
package com.gardafen.members.sdk.views.calendar

import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import app.datefield.TimePickerField
import app.res.ItemIds
import app.res.LayoutRes
import app.screens2.ScreenHost
import app.util.DebugLog
import app.ui.TimeSlotCalculator.midnight
import app.ui.form.FormScreenBuilder
import app.ui.util.localize
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone
import org.json.JSONObject
import com.squareup.timessquare.CalendarPickerView as CalendarPicker

class FormCalendarPicker(activityBase: MainActivity2, field: FormField, baseViewController: ScreenHost) :
    CalendarFieldView<TimePickerField>(activityBase, field, baseViewController) {
    companion object {
        var tag = "formCalendarPicker"
            private set

        /**
         * Adds the field to root at the given width and applies field margins only when root is a
         * ConstraintLayout; the result is always true.
         */
        fun create(
            context: MainActivity2,
            root: ViewGroup,
            field: FormField,
            width: Int,
            controllerActions: ScreenHost
        ): Boolean {
            val calendarPicker = FormCalendarPicker(context, field, controllerActions)

            FormScreenBuilder.addViewToGroup(calendarPicker, root, width)
            if (root is ConstraintLayout) {
                FormScreenBuilder.applyFieldMargins(context, field)
            }

            return true
        }
    }

    /**
     * Short time format used to turn slot labels into calendars; init sets its zone to the model's
     * timezone.
     */
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val selectionHeader: SelectionHeader
    /**
     * Slot label per header index; null means the date changed and no time is chosen for that item
     * yet.
     */
    private val selectedTimes = HashMap<Int, String?>()
    private var errorStatus = false

    init {
        initialize(activityBase)
        timeFormat.timeZone = calendarDataModel.timezone
        selectionHeader = findViewById<View>(ItemIds.selectionHeader) as SelectionHeader
        // With zero or one placeholder there is nothing to switch between, so the header is
        // hidden.
        selectionHeader.visibility =
            if (calendarDataModel.placeholders.size <= 1) View.GONE else View.VISIBLE
        selectionHeader.setSelections(calendarDataModel.placeholders)
        selectionHeader.setTimezone(calendarDataModel.timezone)
        selectionHeader.setOnItemSelectListener(object : SelectionHeader.OnItemSelectListener {
            override fun onItemSelected(view: View, calendar: Calendar?) {
                setErrorStatus(false)
                // A non-null calendar means the item already has a date: the calendar jumps there,
                // its slots load and the remembered slot is reselected or the grid cleared. A null
                // calendar resets the picker to the model's full date range and hides the slot
                // grid.
                if (calendar != null) {
                    calendarPickerView?.moveToDate(calendar.time, false)
                    updateTimeSlots(calendar)
                    var time = selectedTimes[selectionHeader.selectedDateIndex]
                    if (time != null) {
                        timeSelectionGrid?.selectValue(time)

                    } else {
                        timeSelectionGrid?.clearSelection()
                    }
                    updateHeader()
                } else {
                    calendarPickerView?.setup(
                        activityBase,
                        field,
                        calendarDataModel.startDate.time,
                        calendarDataModel.endDate.time,
                        targetTimeZone
                    )
                    hideTimeSelection()
                }
            }
        })
        calendarPickerView?.setOnDateSelectedListener(object :
            CalendarPicker.OnDateSelectedListener {
            override fun onDateSelected(datePicked: Date) {
                // A new date drops the time stored for the current header item.
                selectedTimes[selectionHeader.selectedDateIndex] = null
                val calendar = midnight(targetTimeZone)
                calendar.time = datePicked
                timeSelectionGrid?.clearSelection()
                setErrorStatus(false)
                updateTimeSlots(calendar)
                updateHeader()
            }

            override fun onDateUnselected(datePicked: Date) {}
        })
        timeSelectionGrid?.setOnTimeClickListener(object : SelectionGrid.OnTimeClickListener {
            override fun onTimeClick(timeSlot: String) {
                // Stored under the current index before selectNext runs, so the slot stays tied to
                // the item it was picked for.
                selectedTimes[selectionHeader.selectedDateIndex] = timeSlot
                setErrorStatus(false)
                updateHeader()
                selectionHeader.selectNext()
            }
        })
        timeSelectionGrid?.setItemValidationListener(object : SelectionGrid.ItemValidator {
            // Puts the slot's hour and minute on the picked day (picked day plus slot 9:30 gives
            // that day at 9:30) and asks selectionHeader.contains about that moment. A missing
            // date or an unparsable slot accepts the slot.
            override fun isValid(timeSlot: String): Boolean {
                val calendar = midnight(targetTimeZone)
                val datePicked = calendarPickerView?.selectedDate
                val timeSlotCalendar = parseTimeToCalendar(timeSlot)

                if (datePicked == null || timeSlotCalendar == null) return true

                calendar.time = datePicked
                calendar[Calendar.HOUR_OF_DAY] = timeSlotCalendar[Calendar.HOUR_OF_DAY]
                calendar[Calendar.MINUTE] = timeSlotCalendar[Calendar.MINUTE]
                return selectionHeader.contains(calendar)

            }

        })
    }

    /**
     * Distinct values of getFieldValue's map; equal timestamps, or several nulls, collapse into
     * one entry.
     */
    private fun getTimesHashSet(): HashSet<Any?> {
        val fieldValue = getFieldValue() as Map<*, *>

        return HashSet(fieldValue.values)
    }

    private fun parseTimeToCalendar(time: String): Calendar? {
        // Parse failures become null instead of an exception, so callers only need a null check.
        val parsed = runCatching { timeFormat.parse(time) }.getOrNull()

        if (parsed == null) return null

        val calendar = midnight(targetTimeZone)
        calendar.time = parsed

        return calendar
    }

    private fun updateHeader() {
        // Without a selected date the header is left as is; a grid with no selection passes a null
        // time.
        val date = calendarPickerView?.selectedDate
        if (date != null) {
            val timeText = timeSelectionGrid?.selectedValue
            val updateDate = midnight(targetTimeZone)
            updateDate.time = date
            val updateTime = timeText?.let { parseTimeToCalendar(it) }
            selectionHeader.updateSelectedItem(updateDate, updateTime)

        }
    }

    private fun updateTimeSlots(calendar: Calendar) {
        timeSelectionGrid?.apply {
            showVisitTimes(calendar.time)

            // The grid takes one path on first display, when showTimeSelection runs because it was
            // gone, and another on later refreshes, when beginTransition runs because it is
            // already visible.
            if (visibility == View.VISIBLE) {
                beginTransition()
            }

            setSelections(calendarDataModel.getTimeList(calendar))

            if (visibility == View.GONE) {
                showTimeSelection()
            }
        }

    }

    override fun isEditable(): Boolean {
        val timesHashSet = getTimesHashSet()

        // Needs every header item complete and as many distinct values as items. For example,
        // three items where two share a timestamp give a set of size 2, so the check fails.
        return selectionHeader.isComplete &&
                !(timesHashSet.size != selectionHeader.selectionItemsSize)
    }

    override fun getErrorTitle(): String {
        val calendarPickerView = calendarPickerView
        val selectedDate = calendarPickerView?.selectedDate

        if (selectedDate == null)
            return super.getErrorTitle()

        // With more than one item, the title names the item at fault. It uses the selected item if
        // that is incomplete, otherwise lastInvalidItem, prefixed by its placeholder and a space
        // when the placeholder is non-empty.
        if (selectionHeader.selectionItems.size != 1) {
            var item: SelectionHeader.DateTimeItem? = selectionHeader.selectedItem

            if (item?.isComplete == true)
                item = null

            if (item == null)
                item = selectionHeader.lastInvalidItem

            val builder = StringBuilder()

            val placeholder = item?.placeholder

            if (placeholder != null && placeholder.isNotEmpty()) builder.append(placeholder)
                .append(" ")

            builder.append(localize("visit time"))

            return builder.toString()
        }

        return localize("Visit time").orEmpty()
    }

    override fun getFieldErrorMessage(): String? {
        val calendarPickerView = calendarPickerView
        val selectedDate = calendarPickerView?.selectedDate
        val slotSelectionGrid = timeSelectionGrid

        // Checks run in order: date, current grid selection, then every header item; only the
        // first failing message is returned, and null means no error.
        if (selectedDate == null)
            return localize("Please pick a date.")

        val item = slotSelectionGrid

        if (item != null && !item.hasSelection())
            return localize("You must select at least one time slot before you can continue.")

        for (item in selectionHeader.selectionItems) {
            if (!item.isTimeSelected)
                return localize("calendar_error_select_all")
        }

        return null
    }

    override fun getFieldValue(): Any {
        // Each header calendar is written in UTC with a literal Z and keyed by the name at the
        // same index in nameValues, so calendars must not outnumber nameValues; an unset calendar
        // stores null.
        val currentTimeZone = TimeZone.getTimeZone("UTC")
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")

        format.timeZone = currentTimeZone
        val arr = selectionHeader.calendars
        val times = HashMap<String, String?>()

        for (it in 0 until arr.size) {
            val calendar = arr[it]
            times[this.calendarDataModel.nameValues[it]] = if (calendar != null) format.format(calendar.time) else null
        }

        return times
    }

    override fun setErrorStatus(isError: Boolean) {
        // The flag is stored as given and isValid() returns its inverse.
        this.errorStatus =isError
        this.selectionHeader.setErrorStatus(isError)
        super.setErrorStatus(this.errorStatus)

    }

    override fun setFieldValue(value: Any?) {
        if (value !is Map<*, *>) {
            return
        }

        // Walks the model names in order while i tracks the header index, and each restored value
        // replays the user path of picking a date and then a slot.
        val map = value as Map<String, String>

        var i = 0

        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        format.timeZone = TimeZone.getTimeZone("UTC")
        for (name in calendarDataModel.nameValues) {
            val time = map[name]

            // The string "null" counts as absent, like a missing key; absent or unparsable entries
            // still advance the header so later names stay aligned with their items.
            if (time != null && time != "null") {
                val d = try {
                    format.parse(time)
                } catch (e: ParseException) {
                    DebugLog.logError(this, "Failed to parse time: $time")
                    selectionHeader.selectNext()
                    null

                }

                if (d != null) {
                    val cal = Calendar.getInstance(targetTimeZone)
                    cal.time = d
                    calendarPickerView?.selectDate(cal.time)
                    updateTimeSlots(cal)
                    timeSelectionGrid?.selectValue(calendarDataModel.getTime(cal))
                    updateHeader()
                    selectionHeader.selectNext()
                    // Recorded under this index so switching back to the item reselects its slot.
                    selectedTimes[i] = calendarDataModel.getTime(cal)

                }

            } else {
                selectionHeader.selectNext()

            }

            i++

        }

        // After restoring, the header moves to the first item that still needs input.
        selectionHeader.selectFirstInvalid()
    }

    override fun getLayout(): Int {
        return LayoutRes.formCalendarPicker
    }

    override fun isValid(): Boolean {
        // Reflects only the last setErrorStatus call, not a fresh check of the selections.
        return !this.errorStatus
    }

    override fun hasMissingTime(checkTime: Boolean): Boolean {
        if (checkTime)
            // Reports a missing time when the header is incomplete or a grid exists without a
            // selection; checkTime false always gives false.
            if (!selectionHeader.isComplete ||
                !(timeSelectionGrid == null || timeSelectionGrid!!.hasSelection())
            ) return true

        return false
    }

    override fun createDataModel(fieldDataJ: JSONObject, timeZone: TimeZone): TimePickerField {
        return TimePickerField(fieldDataJ, timeZone)
    }
}
