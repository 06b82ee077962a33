/*
 * Shows a chosen day and time as a text label and, on click, opens a dialog with four wheel
 * pickers (day, hour, minute, AM/PM) for editing it. setUpField reads flags and hour limits from
 * the FormField, builds the option arrays and a SlotFinder, and creates the label. The selection
 * is kept as indexes into those arrays (selected*Index) while the dialog is closed, and as picker
 * values while it is open. Each picker change runs updateSpinners, which snaps the pickers to the
 * SlotFinder's next allowed slot. stopInterval turns a stored value, or the current time, into
 * indexes. plainText turns the indexes back into text for sending.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseScreen
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FontStyle
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.ObservableNumberPicker
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import app.display.DensityUtils
import fieldvalidation.FieldViewFactory
import fieldvalidation.PickerConfigurator
import fieldvalidation.validateField
import app.ui.util.localizeOrEmpty
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.joda.time.Days
import org.joda.time.format.ISODateTimeFormat
import app.res.ItemIds
import app.res.LayoutRes
import app.schedule.Day
import app.schedule.Meridiem
import app.schedule.SlotFinder
import app.schedule.Time
import app.schedule.TimeParser
import app.schedule.TimeSlot
import app.schedule.toTimeSlot
import app.util.DebugLog
import app.ui.FontFactory
import app.ui.SdkUtils
import kotlin.math.ceil

/**
 * Implements IntervalControl: startInterval restyles the open dialog, stopInterval loads dateValue
 * into the indexes, and setTimeInterval changes the lead time.
 */
@SuppressLint("ViewConstructor")
class DateTimePickerField(
    jalriRa: FormField,
    mainAct: MainActivity2,
    controller: BaseScreen?
) : BaseTextField(jalriRa, mainAct, controller),
    IntervalControl {

    /**
     * Notified from the text setter, so it fires on every display refresh, not only on user
     * changes.
     */
    override var itemChangedListener: DropDownField.ItemChangedListener? = null
    /**
     * Limits on a 24-hour clock, taken from action data, or 7 and 21 when there is none.
     */
    private var minHour = 0
    private var maxHour = 0
    /**
     * Either 12 or 24; stopInterval compares it with the displayed hour to find the last hour of
     * the clock.
     */
    private var hourCount = 0
    /**
     * The last minute option (45 or 40). stopInterval rounds a current minute at or past it up to
     * the next hour.
     */
    private var minuteCount = 0
    /**
     * Lead time in seconds added to "now" before choosing a default slot; the default is 3600.
     */
    private var timeInterval = 0F

    /**
     * Raw stored value: blank, the literal "As soon as possible", or a date string for
     * SdkUtils.parsePlusRawDate.
     */
    private var dateValue: String? = null
    private var instructionText: String? = null
    /**
     * When true, "ASAP" occupies day index 0 and every real day index is shifted up by one.
     */
    private var asapEnabled = false

    private var titleView: TextView? = null
    private var doneButton: TextView? = null
    /**
     * The pickers exist only while the dialog is shown: showPicker sets them and dismissal clears
     * them. Every reader null-checks them and falls back to the selected*Index fields.
     */
    private var daySpinner: ObservableNumberPicker? = null
    private var hourSpinner: ObservableNumberPicker? = null
    private var minuteSpinner: ObservableNumberPicker? = null
    private var amPmSpinner: ObservableNumberPicker? = null
    /**
     * Built once in setUpField; setTimeInterval later updates its leadSeconds.
     */
    private var slotCalculator: SlotFinder? = null
    var has24HoursFormat = false
        private set

    /**
     * The controller's zone id, or null when there is no controller or the id is blank.
     */
    val timeZone: String?
        get() {
            val zoneId = controller?.getTimeZone()
            if (zoneId.isNullOrBlank()) {
                return null
            }
            return zoneId
        }
    override val statusContainer: ViewGroup = FieldViewFactory.createColumnLayout(context, resources)
    override val leftIcon: ImageView = FieldViewFactory.createDividerIcon(context)

    var datePickerTextView: FormTextLabelTextView? = null
        private set
    /**
     * Opens the dialog only when the field's params allow it.
     */
    private val clickListener = DatePickerClickListener(jalriRa, this)

    /**
     * Indexes into the option arrays that persist between dialog openings. A failed lookup can
     * leave -1 here; updateDisplayText then shows the last option but keeps the -1.
     */
    private var selectedDayIndex = 0
    private var selectedHourIndex = 0
    private var selectedMinuteIndex = 0
    private var selectedAmPmIndex = 0

    /**
     * Index 0 of the hour, minute and AM/PM arrays is a blank " " entry. Day index 0 is "ASAP"
     * when that option is on.
     */
    private var dayOptions: Array<String> = arrayOf()
    private var hourOptions: Array<String> = arrayOf()
    private var minuteOptions: Array<String> = arrayOf()
    private var amPmOptions: Array<String> = arrayOf()
    /**
     * Localized copies are given to the pickers for display. Lookups and the stored text use the
     * raw strings.
     */
    private var localizedDayOptions: Array<String> = arrayOf()
    private var localizedAmPmOptions: Array<String> = arrayOf()

    private val nextAvailableIndex: Int get() = if (asapEnabled) 1 else 0

    /**
     * Builds a slot from the open pickers. Hour, minute and AM/PM values are raised to at least 1,
     * so a blank entry reads as the first real option (hour 0 reads "1"). The day is not raised; a
     * day string Day does not recognise yields null. In 24-hour mode the hour string ("00" gives
     * 0) goes straight into Time. In 12-hour mode TimeParser combines it with the Meridiem, and a
     * null parse yields null.
     */
    private val currentlySelectedSlot: TimeSlot?
        get() {
            val daySpinnerLocal = daySpinner ?: return null
            val hourSpinnerLocal = hourSpinner ?: return null
            val minuteSpinnerLocal = minuteSpinner ?: return null
            val amPmSpinnerLocal = amPmSpinner ?: return null

            val selectedDay = daySpinnerLocal.value
            val selectedHour = hourSpinnerLocal.value.coerceAtLeast(1)
            val selectedMinute = minuteSpinnerLocal.value.coerceAtLeast(1)
            val selectedAmPm = amPmSpinnerLocal.value.coerceAtLeast(1)

            val dayString = dayOptions[selectedDay]
            val day = Day.Factory.fromStringOrNull(dayString) ?: return null
            val homourInt = hourOptions[selectedHour].toInt()
            val minuteInt = minuteOptions[selectedMinute].toInt()
            val time = if (has24HoursFormat) {
                Time(homourInt, minuteInt)
            } else {
                val amPmString = amPmOptions[selectedAmPm]
                val amPm = Meridiem.Factory.fromString(amPmString)
                TimeParser.parse(homourInt, minuteInt, amPm) ?: return null
            }

            return day.toTimeSlot(time)
        }

    /**
     * setUpField runs first because it creates the label and option arrays that later steps and
     * validation rely on.
     */
    init {
        setUpField()
        addView(leftIcon)
        statusContainer.addView(lockedIcon)
        addAsyncViews(statusContainer)
        addView(statusContainer)
        applyViewOnlyOption()
        validateIfNeeded()
        validateField(jalriRa)
    }

    /**
     * Runs on every picker change. When a slot resolves, each picker moves to the index of the
     * slot's matching part. When it does not (a picker missing, an unrecognised day, or no next
     * slot), every picker goes to index 0. The label is refreshed afterwards.
     */
    private fun updateSpinners() {
        val daySpinnerLocal = this.daySpinner ?: return
        val hourSpinnerLocal = this.hourSpinner ?: return
        val minuteSpinnerLocal = this.minuteSpinner ?: return
        val amPmSpinnerLocal = this.amPmSpinner ?: return

        val slot = resolveSlot()

        var dayIndex = 0
        var hourIndex = 0
        var minuteIndex = 0
        var periodIndex = 0

        if (slot != null) {
            val day = slot.day
            val time = slot.time
            // Lookups are by value and give -1 when the slot's part has no matching option.
            dayIndex = indexOfString(dayOptions, day.string)
            minuteIndex = indexOfNumber(minuteOptions, time.minute)
            hourIndex = indexOfNumber(hourOptions, toDisplayHour(time.hour))
            periodIndex = indexOfString(amPmOptions, amPmLabel(time.hour))
        }

        setPickerValue(daySpinnerLocal, dayIndex)
        setPickerValue(hourSpinnerLocal, hourIndex)
        setPickerValue(minuteSpinnerLocal, minuteIndex)
        setPickerValue(amPmSpinnerLocal, periodIndex)
        updateDisplayText()
    }

    /**
     * Passes the pickers' current slot to SlotFinder.nextSlot; null when either the slot or the
     * finder is missing.
     */
    private fun resolveSlot(): TimeSlot? {
        val currentSlot = currentlySelectedSlot ?: return null
        return slotCalculator?.nextSlot(currentSlot)
    }

    /**
     * Applies fonts to the dialog's title and button and calls countChildren on each picker; does
     * nothing for parts whose views are null.
     */
    override fun startInterval() {
        doneButton?.let { FontStyle.setFont(it, FontFactory.fontMedium()) }
        titleView?.let { FontStyle.setFont(it, FontFactory.fontLight()) }
        daySpinner?.countChildren()
        hourSpinner?.countChildren()
        minuteSpinner?.countChildren()
        amPmSpinner?.countChildren()
    }

    /**
     * Handles three cases in order: a blank value, the literal ASAP value, or a parsed date.
     */
    override fun stopInterval() {
        if (dateValue.isNullOrBlank()) {
            // With ASAP on, a blank value keeps the current indexes (initially 0, the ASAP day)
            // and only refreshes the label.
            if (asapEnabled) {
                updateDisplayText()
            } else {
                // No stored value: preselect the earliest allowed slot, rolling over to tomorrow when needed.
                val now = applyZoneAndInterval(DateTime(System.currentTimeMillis()))
                // If adding the lead crossed midnight, the day becomes Tomorrow. For example,
                // 23:30 with a 3600 s lead gives 00:30, and the two dates differ.
                if (now.toLocalDate() != now.minusSeconds(timeInterval.toInt()).toLocalDate()) {
                    selectedDayIndex = indexOfString(dayOptions, "Tomorrow")
                }
                // Only the lower bound is applied here: 05:10 with minHour 7 becomes 7:00.
                val clamped = clampToMinHour(now.hourOfDay, now.minuteOfHour)
                val hour = clamped[0]
                var minute = clamped[1]
                val amPm = amPmLabel(hour)
                val hour12 = toDisplayHour(hour)
                var hourIndex = indexOfNumber(hourOptions, hour12)
                // Maps the minute to a step index (15 minutes, or 20 in 24-hour mode), rounding up,
                // past the blank entry at index 0: 0 gives 1 ("00"), 7 gives ceil(0.47) + 1 = 2 ("15"), 45 gives 4 ("45").
                val minuteStep = if (has24HoursFormat) MINUTES_24_FORMAT else MINUTES_12_FORMAT
                var minuteIndex = ceil(minute / minuteStep.toFloat()).toInt() + 1
                var amPmIndex = amPmToIndex(amPm)
                val maxHourAmPm = amPmLabel(maxHour)
                val maxHour12 = toDisplayHour(maxHour)
                val maxHourIndex = indexOfNumber(hourOptions, maxHour12)
                // Past closing time in the same period as maxHour, move to Tomorrow at minHour:00.
                // In 12-hour mode with maxHour 21, "now" of 9:30 PM matches the maxHour index with
                // a nonzero minute, and 10 PM has a larger index. Both give 7 AM tomorrow. In
                // 24-hour mode both AM/PM indexes are 0, so only the hour test decides.
                if (amPmToIndex(maxHourAmPm) == amPmIndex &&
                    hour12 != hourCount &&
                    (hourIndex == maxHourIndex && minute != 0 || maxHourIndex < hourIndex)
                ) {
                    val minHourAmPm = amPmLabel(minHour)
                    val minHour12 = toDisplayHour(minHour)
                    selectedDayIndex = indexOfString(dayOptions, "Tomorrow")
                    hourIndex = indexOfNumber(hourOptions, minHour12)
                    amPmIndex = amPmToIndex(minHourAmPm)
                    minuteIndex = zeroMinuteIndex()
                    minute = 0
                }
                // A minute past the last step rounds up to the next hour at "00"; the index
                // computed above would otherwise point past the last option. Running past the end
                // of the hour list wraps to "1". From the hour before 12, AM becomes PM, so 11:50
                // AM gives 12:00 PM. PM moves to Tomorrow AM, so 11:50 PM gives 12:00 AM tomorrow.
                // In 24-hour mode 23:50 gives "00" with Tomorrow.
                if (minute >= minuteCount) {
                    hourIndex++
                    if (hourIndex == hourOptions.size) {
                        hourIndex = indexOfNumber(hourOptions, 1)
                    }
                    if (hour12 == hourCount - 1) {
                        if (amPm == "AM") {
                            amPmIndex = amPmToIndex("PM")
                        } else {
                            selectedDayIndex = indexOfString(dayOptions, "Tomorrow")
                            amPmIndex = amPmToIndex("AM")
                        }
                    }
                    minuteIndex = zeroMinuteIndex()
                }
                // The day index changes only in the rollover cases above; otherwise it keeps its
                // earlier value.
                selectedHourIndex = hourIndex
                selectedMinuteIndex = minuteIndex
                selectedAmPmIndex = amPmIndex
                updateDisplayText()
            }
            return
        }
        if ("As soon as possible" == dateValue) {
            updateDisplayText()
            return
        }
        // Any failure in parsing or lookup leaves the previous indexes as they were, and the label
        // is still refreshed.
        try {
            val selectedDateTime = SdkUtils.parsePlusRawDate(dateValue!!)
            val zoneId = controller!!.getTimeZone()
            // An id that Joda rejects falls back to the device zone.
            val zone = try {
                DateTimeZone.forID(zoneId)
            } catch (e: Exception) {
                DateTimeZone.getDefault()
            }
            val zonedDateTime = selectedDateTime.withZone(zone)
            val selectedDay = zonedDateTime.toLocalDate()
            val now = DateTime(System.currentTimeMillis(), zone)
            val today = now.toLocalDate()
            // Day index is the number of calendar days from today in the same zone, shifted by one
            // when the ASAP entry occupies index 0.
            val deltaDay = Days.daysBetween(today, selectedDay).days + nextAvailableIndex
            val zeroMinuteIndex = zeroMinuteIndex()
            val minuteIndex = if (zonedDateTime.minuteOfHour == 0) {
                zeroMinuteIndex
            } else {
                // A minute that is not on the step grid gives -1.
                indexOfNumber(minuteOptions, zonedDateTime.minuteOfHour)
            }
            val hour24 = zonedDateTime.hourOfDay
            val amPm = amPmLabel(hour24)
            val hour12 = toDisplayHour(hour24)
            val hourIndex = indexOfNumber(hourOptions, hour12)
            val periodIndex = indexOfString(amPmOptions, amPm)
            selectedDayIndex = deltaDay
            selectedHourIndex = hourIndex
            selectedMinuteIndex = minuteIndex
            selectedAmPmIndex = periodIndex
        } catch (e: Exception) {
        }
        updateDisplayText()
    }

    /**
     * In 24-hour mode returns the blank that matches the single AM/PM option. Otherwise hours 12
     * to 23 are PM and 0 to 11 are AM.
     */
    private fun amPmLabel(hour: Int): String {
        if (has24HoursFormat) {
            return " "
        }
        return if (hour >= HOURS_IN_DAY / 2) "PM" else "AM"
    }

    /**
     * Returns [hour, minute], with the minute reset to 0 when the hour is raised.
     */
    private fun clampToMinHour(hour: Int, minute: Int): IntArray {
        if (hour < minHour) {
            return intArrayOf(minHour, 0)
        } else {
            return intArrayOf(hour, minute)
        }
    }

    /**
     * 0 gives 12, 13 gives 1, and 12 stays 12.
     */
    private fun to12Hour(hour: Int): Int {
        var hour12 = hour % 12
        if (hour12 == 0) {
            hour12 = 12
        }
        return hour12
    }

    /**
     * Compares parsed integers, so "00" matches 0 and the blank entry never matches; gives -1 if
     * absent.
     */
    private fun indexOfNumber(options: Array<String>, value: Int): Int {
        for (i in options.indices) {
            if (options[i].toIntOrNull() == value) {
                return i
            }
        }
        return -1
    }

    private fun indexOfString(options: Array<String>, value: String): Int {
        for (i in options.indices) {
            if (options[i] == value) {
                return i
            }
        }
        return -1
    }

    /**
     * Maps "AM" to 1 and anything else to 2, the positions after the blank; always 0 in 24-hour
     * mode.
     */
    private fun amPmToIndex(amPm: String): Int {
        if (has24HoursFormat) {
            return 0
        }
        return if (amPm == "AM") 1 else 2
    }

    /**
     * Moves the instant into the controller's zone when the id is valid, otherwise keeps its zone,
     * then adds the lead with any fraction dropped.
     */
    private fun applyZoneAndInterval(time: DateTime): DateTime {
        val zoneId = controller?.getTimeZone()
        var zonedTime = time
        if (zoneId != null) {
            val zone = try {
                DateTimeZone.forID(zoneId)
            } catch (e: Exception) {
                null
            }
            if (zone != null) {
                zonedTime = zonedTime.withZone(zone)
            }
        }
        return zonedTime.plusSeconds(timeInterval.toInt())
    }

    /**
     * 1 in both modes, since "00" follows the blank entry.
     */
    private fun zeroMinuteIndex(): Int {
        return indexOfString(minuteOptions, "00")
    }

    private fun toDisplayHour(hour: Int): Int {
        return if (has24HoursFormat) hour else to12Hour(hour)
    }

    /**
     * Skips pickers already at the target value.
     */
    private fun setPickerValue(picker: ObservableNumberPicker, value: Int) {
        if (picker.value != value) {
            picker.position = value
        }
    }

    /**
     * For each part, reads the picker value when open, otherwise the stored index. An out-of-range
     * index displays the last option, and the index is written back as is, so closing the dialog
     * keeps the last picker values.
     */
    @SuppressLint("SetTextI18n")
    private fun updateDisplayText() {
        val daySpinnerLocal = this.daySpinner
        val dayIndex = daySpinnerLocal?.value ?: selectedDayIndex
        val day = if (dayIndex < 0 || dayIndex > dayOptions.lastIndex) {
            dayOptions.last()
        } else {
            dayOptions[dayIndex]
        }.also { selectedDayIndex = dayIndex }

        val hourSpinnerLocal = hourSpinner
        val hourIndex = hourSpinnerLocal?.value ?: selectedHourIndex
        val hour = if (hourIndex < 0 || hourIndex > hourOptions.lastIndex) {
            hourOptions.last()
        } else {
            hourOptions[hourIndex]
        }.also { selectedHourIndex = hourIndex }

        val minuteSpinnerLocal = minuteSpinner
        val minute = minuteSpinnerLocal?.value ?: selectedMinuteIndex
        val minuteDisplay = if (minute < 0 || minute > minuteOptions.lastIndex) {
            minuteOptions.last()
        } else {
            minuteOptions[minute]
        }.also { selectedMinuteIndex = minute }

        val amPmSpinnerLocal = amPmSpinner
        val amPm = amPmSpinnerLocal?.value ?: selectedAmPmIndex
        val amPmDisplay = if (amPm < 0 || amPm > amPmOptions.lastIndex) {
            amPmOptions.last()
        } else {
            amPmOptions[amPm]
        }.also { selectedAmPmIndex = amPm }

        if (asapEnabled && day == dayOptions[0]) {
            // Assigning text goes through the override below, which writes the label and fires
            // itemChangedListener. The next line then replaces the label with its localized form,
            // so the listener runs while the label holds the raw string.
            text = "As soon as possible"
            datePickerTextView?.text = "As soon as possible".localizeOrEmpty()
        } else {
            // For example "Tomorrow, 10:45 AM"; in 24-hour mode the AM/PM part is a blank.
            text = "$day, $hour:$minuteDisplay $amPmDisplay"
            datePickerTextView?.text =
                day.localizeOrEmpty() + ", " + hour + ":" + minuteDisplay + " " + amPmDisplay.localizeOrEmpty()
        }
    }

    /**
     * Sets the flags first because populateOptions depends on them. optInt turns a missing key
     * into 0. The SlotFinder uses the controller zone or the device default.
     */
    private fun setUpField() {
        if (jalriRa.params?.contains("JalriRaOptionNextAvailable") == true) {
            asapEnabled = true
        }
        if (jalriRa.params?.contains("TDFieldOption24HoursFormat") == true) {
            has24HoursFormat = true
        }
        val action = jalriRa.action
        val actionData = action?.data
        if (actionData != null) {
            minHour = actionData.optInt("minHour")
            maxHour = actionData.optInt("maxHour")
            timeInterval = actionData.optInt("schedule_delay").toFloat()
            instructionText = actionData.optString("instruction_text")
        } else {
            minHour = 7
            maxHour = 21
            timeInterval = (60 * 60).toFloat()
            instructionText = (if (asapEnabled) "ASAP visits are 24/7.".localizeOrEmpty() + " "
            else "") + "Scheduled visits are available between 7AM and 9PM, today or tomorrow, but no earlier than 1 hour from now.".localizeOrEmpty()
        }

        slotCalculator = SlotFinder(
            minHour,
            maxHour,
            controller?.getTimeZone() ?: java.util.TimeZone.getDefault().id,
            if (has24HoursFormat) MINUTES_24_FORMAT else MINUTES_12_FORMAT,
            timeInterval
        )

        DebugLog.logInfo(this, "FormDatePicker, minHour: $minHour, maxHour: $maxHour, " +
            "timeInterval: $timeInterval")
        if (this.jalriRa.text.length > 0) {
            dateValue = this.jalriRa.text
        }
        val formTextLabelTextView = FormTextLabelTextView(this.context)
        formTextLabelTextView.gravity = Gravity.CENTER_VERTICAL
        val params = this.jalriRa.params
        var isEnabled = true
        if (params?.contains("JalriRaOptionLocked") == true ||
            params?.contains("JalriRaOptionViewOnly") == true
        ) {
            isEnabled = false
        }
        formTextLabelTextView.isEnabled = isEnabled

        populateOptions()
        // datePickerTextView is assigned only at the end, so this call settles the selected
        // indexes without reaching a label.
        updateDisplayText()
        formTextLabelTextView.setPadding(DensityUtils.intDpToPx(12), 0, 0, 0)
        formTextLabelTextView.setOnClickListener(this.clickListener)
        // Zero width with weight 1 fills the remaining row, and -1 is MATCH_PARENT height.
        val layoutParams = LinearLayout.LayoutParams(0, -1, 1.0f)
        formTextLabelTextView.layoutParams = layoutParams
        addView(formTextLabelTextView)
        setLabelFor(formTextLabelTextView.id)
        datePickerTextView = formTextLabelTextView
    }

    private fun populateOptions() {
        populateDayOptions()
        populateHourMinuteOptions()
    }

    private fun populateDayOptions() {
        // Day strings come from Day's constants in declaration order; "ASAP" is prepended when
        // enabled.
        var days = Day.values().map { it.string }.toTypedArray()
        if (asapEnabled) {
            days = arrayOf("ASAP", *days)
        }
        dayOptions = days
        localizedDayOptions = days.map { it.localizeOrEmpty() }.toTypedArray()
    }

    private fun populateHourMinuteOptions() {
        // 24-hour mode has 25 hour entries: a blank, then 1 to 23, then "00" for midnight. Minutes
        // step by 20.
        if (has24HoursFormat) {
            hourOptions = arrayOf(
                " ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10",
                "11", "12", "13", "14", "15", "16", "17", "18", "19", "20",
                "21", "22", "23", "00"
            )
            minuteOptions = arrayOf(" ", "00", "20", "40")
            amPmOptions = arrayOf(" ")
            localizedAmPmOptions = arrayOf(" ")
            hourCount = 24
            minuteCount = 40
        } else {
            // 12-hour mode has a blank and 1 to 12, 15-minute steps, and a blank followed by the
            // Meridiem strings.
            hourOptions = arrayOf(" ", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12")
            minuteOptions = arrayOf(" ", "00", "15", "30", "45")
            amPmOptions = arrayOf(" ", *Meridiem.values().map { it.string }.toTypedArray())
            localizedAmPmOptions = amPmOptions.map { it.localizeOrEmpty() }.toTypedArray()
            hourCount = 12
            minuteCount = 45
        }
    }

    override var text: String
        get() = datePickerTextView?.text?.toString() ?: ""
        set(value) {
            datePickerTextView?.text = value
            itemChangedListener?.onItemChanged()
        }

    override fun setContainerFocusable(z: Boolean) {
        datePickerTextView?.isFocusable = z
    }

    override fun setContainerFocusableInTouchMode(z: Boolean) {
        datePickerTextView?.isFocusableInTouchMode = z
    }

    override fun setContainerEnabled(z: Boolean) {
        super.setContainerEnabled(z)
        datePickerTextView?.isEnabled = z
    }

    /**
     * Updates both the lead used by stopInterval and the one SlotFinder uses; nothing is
     * redisplayed.
     */
    override fun setTimeInterval(timeInterval2: Float) {
        this.timeInterval = timeInterval2
        slotCalculator?.leadSeconds = timeInterval2
    }

    /**
     * Reloads the selection indexes and label from the new value.
     */
    override fun applyFieldValue(value: String?) {
        dateValue = value
        stopInterval()
    }

    override val plainText: String
        get() = scheduledTimeValue()

    /**
     * The chosen time as the request sends it: "As soon as possible" for the ASAP choice, else the
     * slot's date and time in the screen's time zone in ISO 8601 form
     * ("2024-11-15T10:45:00-05:00"); the shown text while no whole time is chosen.
     */
    private fun scheduledTimeValue(): String {
        val dayIndex = selectedDayIndex
        if (asapEnabled && dayIndex == 0) return "As soon as possible"
        // A day index below the first real day, such as -1, falls back to the shown text.
        if (dayIndex < nextAvailableIndex) return text
        // A blank or out-of-range entry fails toIntOrNull and falls back to the shown text.
        val hour = hourOptions.getOrNull(selectedHourIndex)?.trim()?.toIntOrNull() ?: return text
        val minute = minuteOptions.getOrNull(selectedMinuteIndex)?.trim()?.toIntOrNull() ?: return text
        // In 24-hour mode "00" gives 0. In 12-hour mode 12 AM gives 0, 12 PM gives 12 and 3 PM
        // gives 15.
        val hour24 = if (has24HoursFormat) {
            hour % 24
        } else {
            val pm = amPmOptions.getOrNull(selectedAmPmIndex)?.trim() == Meridiem.PM.string
            hour % 12 + if (pm) 12 else 0
        }
        val zone = try {
            // Joda maps a null id to the default zone; an unknown id throws and also falls back to
            // the default.
            DateTimeZone.forID(controller?.getTimeZone())
        } catch (e: Exception) {
            DateTimeZone.getDefault()
        }
        // Offsets from today's midnight in that zone: with ASAP on, day index 2 means tomorrow.
        return DateTime.now(zone).withTimeAtStartOfDay()
            .plusDays(dayIndex - nextAvailableIndex)
            .withTime(hour24, minute, 0, 0)
            .toString(ISODateTimeFormat.dateTimeNoMillis())
    }

    /**
     * Sends a focus event from the title so accessibility services announce it.
     */
    private fun sendAccessibilityFocus(dialog: Dialog) {
        dialog.findViewById<View>(ItemIds.datepicker_title).sendAccessibilityEvent(
            AccessibilityEvent.TYPE_VIEW_FOCUSED
        )
    }

    /**
     * The pickers start at the stored indexes, and each change calls updateSpinners. The focus
     * event is sent 500 ms after the dialog shows. On dismissal the pickers are cleared, so reads
     * fall back to the indexes updateDisplayText last wrote, and controller.onDismissed runs 500
     * ms later.
     */
    fun showPicker() {
        val handler = Handler(Looper.getMainLooper())
        val dialog = Dialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
        dialog.setContentView(LayoutRes.datepicker_dialog)
        dialog.setOnShowListener { handler.postDelayed({ sendAccessibilityFocus(dialog) }, 500) }

        dialog.setOnDismissListener {
            daySpinner = null
            hourSpinner = null
            minuteSpinner = null
            amPmSpinner = null
            handler.postDelayed({ controller!!.onDismissed() }, 500)
        }

        dialog.show()

        val doneButton = dialog.findViewById<TextView?>(ItemIds.datepicker_done)
        // The title is set only when the done button is found.
        if (doneButton != null) {
            doneButton.setOnClickListener { dialog.dismiss() }
            val titleView = dialog.findViewById<TextView?>(ItemIds.datepicker_title)
            titleView?.text = instructionText
            this.titleView = titleView
        }

        this.doneButton = doneButton

        daySpinner = PickerConfigurator.configureDayPicker(
            dialog.findViewById(ItemIds.datepicker_day),
            dayOptions,
            localizedDayOptions,
            selectedDayIndex,
            NUMBER_PICKER_TEXT_COLOR,
            { updateSpinners() }
        )

        hourSpinner = PickerConfigurator.configureHourPicker(
            dialog.findViewById(ItemIds.datepicker_hour),
            hourOptions,
            selectedHourIndex,
            NUMBER_PICKER_TEXT_COLOR,
            { updateSpinners() }
        )

        minuteSpinner = PickerConfigurator.configureMinutePicker(
            dialog.findViewById(ItemIds.datepicker_minute),
            minuteOptions,
            selectedMinuteIndex,
            NUMBER_PICKER_TEXT_COLOR,
            { updateSpinners() }
        )

        amPmSpinner = PickerConfigurator.configureAmPmPicker(
            dialog.findViewById(ItemIds.datepicker_amPm),
            amPmOptions,
            localizedAmPmOptions,
            selectedAmPmIndex,
            NUMBER_PICKER_TEXT_COLOR,
            { updateSpinners() }
        )
    }

    private class DatePickerClickListener(
        private val jalriRa: FormField,
        private val picker: DateTimePickerField
    ) : View.OnClickListener {

        /**
         * Does nothing when params are null, lack the date-picker option, or include view-only.
         */
        override fun onClick(v: View) {
            DebugLog.logDebug(this, "Field clicked " + this.jalriRa.name)
            val params = jalriRa.params
            if (params != null &&
                params.contains("JalriRaOptionDatePicker") &&
                !params.contains("JalriRaOptionViewOnly")
            ) {
                picker.showPicker()
            }
        }
    }

    companion object {
        private const val HOURS_IN_DAY = 24
        /**
         * Minute steps for 12-hour and 24-hour modes; SlotFinder and stopInterval both use them.
         */
        private const val MINUTES_12_FORMAT = 15
        private const val MINUTES_24_FORMAT = 20
        private const val NUMBER_PICKER_TEXT_COLOR = -1710619
    }

}
