/*
 * Builds a form field from three wheel pickers side by side: hour, minute and AM/PM. Optional
 * minimum, maximum and initial times come from the field's "time_picker" data. In init the pickers
 * are configured first, then the AM/PM hour bounds are computed, then the initial value is
 * selected, and then resetPickers applies those bounds. The am/pm index fields are shared state:
 * initPickerRanges writes them, and resetPickers and onDayTimeChanged read them. Value changes
 * pass through onValueChanged, which narrows the hour and minute ranges, and getFieldValue copies
 * the wheels into selectedTime before formatting it.
 */
package timepicker

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import app.display.DensityUtils
import app.ui.AppUtils
import app.ui.FormElement
import app.ui.form.FormScreenBuilder
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.timepicker.base.OnValueChangeListener
import com.gardafen.members.sdk.views.timepicker.base.WheelPicker
import com.gardafen.members.sdk.views.timepicker.base.WheelValues
import json.JsonDeserializerRegistry
import pickervalues.DayTimeValues
import pickervalues.HourValues
import pickervalues.MinuteValues
import org.json.JSONObject
import timepicker2.TimePickerData
import timepicker2.TimePickerFormat

/**
 * The view has no (Context, AttributeSet) constructor, so it can only be created in code, as
 * Factory.create does.
 */
@SuppressLint("ViewConstructor")
class TimePickerView(context: Context, private val field: FormField) :
    LinearLayout(context),
    FormElement,
    OnValueChangeListener {
    /**
     * Each wheel's minIndex and maxIndex are narrowed at runtime to hide times outside the allowed
     * window.
     */
    private val hourPicker: WheelPicker
    private val minutePicker: WheelPicker
    private val dayTimePicker: WheelPicker

    /**
     * The count of visible rows per wheel; its middle row (9 / 2 = 4) marks the selection band
     * that onDraw outlines.
     */
    private val wheelItemCount = 9
    private val textSize = 20

    private val dividerPaint = Paint(Color.BLACK)

    private val minTime: TimePickerFormat?
    private val maxTime: TimePickerFormat?
    private val hasMinTime: Boolean
    private val hasMaxTime: Boolean
    private val sameDayTime: Boolean
    private val selectedTime: TimePickerFormat
    /**
     * When this is null, setPickersToInitialValue falls back to minTime, or to the default time if
     * no minimum is set.
     */
    private val initialValue: TimePickerFormat?
    private val hourValues = HourValues()
    private val minuteValues = MinuteValues()
    private val dayTimeValues = DayTimeValues()
    private val timeRange: TimePickerData?

    private var amMinIndex: Int
    private var amMaxIndex: Int
    private var pmMinIndex: Int
    private var pmMaxIndex: Int

    init {
        // A JSONObject goes through the deserializer registry and falls back to itself if that
        // returns null; any other value becomes null through the safe cast.
        val jsonValue = AppUtils.getFieldDataValue(field, "time_picker").let {
            if (it is JSONObject) {
                JsonDeserializerRegistry.deserialize<JSONObject>(it)?.let { deserialized ->
                    deserialized
                } ?: it
            } else {
                it as? JSONObject?
            }
        }
        timeRange =
            jsonValue?.let { value ->
                TimePickerData.fromJson(value)
            }
        maxTime = timeRange?.maxTime
        minTime = timeRange?.minTime
        initialValue = timeRange?.initialValue
        selectedTime = TimePickerFormat.defaultValue
        hasMinTime = timeRange?.isThereMinTime ?: false
        hasMaxTime = timeRange?.isThereMaxTime ?: false
        sameDayTime = timeRange?.isSameDayTime ?: false
        // The bounds start at 0..11, all twelve hour rows, and initPickerRanges overwrites them
        // only when limits exist.
        amMinIndex = 0
        amMaxIndex = 11
        pmMinIndex = 0
        pmMaxIndex = 11

        // Registers this view as the field's view.
        field.view = this

        gravity = Gravity.CENTER
        hourPicker = WheelPicker(context)
        minutePicker = WheelPicker(context)
        dayTimePicker = WheelPicker(context)

        // configurePicker adds the wheels to the layout and attaches the listener, so this must
        // run before any range or value is set on them.
        setupPickers()
        initPickerRanges()
        setPickersToInitialValue(initialValue)
        resetPickers()

        // A LinearLayout skips onDraw by default; this flag is needed for the divider lines to be
        // drawn.
        setWillNotDraw(false)
    }

    /**
     * Restricts the hour ranges for AM and PM and the day time picker according to the min and max times.
     */
    private fun initPickerRanges() {
        // hasMinTime and hasMaxTime imply that the matching time is non-null, which the !!
        // operators below rely on.
        if (hasMinTime && hasMaxTime) {
            // When both limits fall in the same half of the day, only that half's hours are
            // bounded and the AM/PM wheel is locked: maxIndex 0 keeps only the first row, and
            // minIndex 1 keeps only the second.
            if (sameDayTime) {
                when (minTime!!.dayTime) {
                    TimePickerFormat.DayTime.AM -> {
                        amMinIndex = minTime.hourIndex
                        amMaxIndex = maxTime!!.hourIndex
                        dayTimePicker.maxIndex = 0
                    }
                    TimePickerFormat.DayTime.PM -> {
                        pmMinIndex = minTime.hourIndex
                        pmMaxIndex = maxTime!!.hourIndex
                        dayTimePicker.minIndex = 1
                    }
                    else -> {} // Should never happen.
                }
            } else {
                // When the limits fall in different halves, the minimum's half runs from its hour
                // to index 10 and the other half from -1 up to the maximum's hour, and both AM/PM
                // rows stay selectable.
                if (minTime!!.dayTime == TimePickerFormat.DayTime.AM) {
                    amMinIndex = minTime.hourIndex
                    amMaxIndex = 10
                    // The other half's bounds are set here, before the maximum's hour.
                    pmMinIndex = -1
                    pmMaxIndex = maxTime!!.hourIndex
                } else {
                    pmMinIndex = minTime.hourIndex
                    pmMaxIndex = 10
                    amMinIndex = -1
                    amMaxIndex = maxTime!!.hourIndex
                }
            }
        } else {
            // With only a maximum, the AM/PM wheel is locked to the maximum's half, and that
            // half's hours run from 0 up to the maximum hour.
            if (hasMaxTime) {
                when (maxTime!!.dayTime) {
                    TimePickerFormat.DayTime.AM -> {
                        amMinIndex = 0
                        amMaxIndex = maxTime.hourIndex
                        dayTimePicker.maxIndex = 0
                    }
                    TimePickerFormat.DayTime.PM -> {
                        pmMinIndex = 0
                        pmMaxIndex = maxTime.hourIndex
                        dayTimePicker.minIndex = 1
                    }
                    else -> {} // Should never happen.
                }
            } else {
                // With only a minimum, a PM minimum locks the wheel to PM, while an AM minimum
                // leaves both rows and bounds only the AM hours. A null minTime falls to the empty
                // else branch.
                when (minTime?.dayTime) {
                    TimePickerFormat.DayTime.AM -> {
                        amMinIndex = minTime!!.hourIndex
                        amMaxIndex = 10
                        dayTimePicker.minIndex = 0
                    }
                    TimePickerFormat.DayTime.PM -> {
                        pmMinIndex = minTime!!.hourIndex
                        pmMaxIndex = 10
                        dayTimePicker.minIndex = 1
                    }
                    else -> {}
                }
            }
        }
    }

    private fun setupPickers() {
        // Each wheel is one third of the system screen height tall, and all three share the same
        // LayoutParams object.
        val parameterValue = Resources.getSystem().displayMetrics.heightPixels / 3
        val layoutParameters = LayoutParams(LayoutParams.WRAP_CONTENT, parameterValue)
        // The 25 dp value is converted by DensityUtils and then divided by the system density
        // before truncation.
        layoutParameters.marginEnd = (DensityUtils.dpToPx(25f) / Resources.getSystem().displayMetrics.density).toInt()

        configurePicker(hourPicker, hourValues, layoutParameters, wheelItemCount, 0, 11, textSize, true)
        configurePicker(minutePicker, minuteValues, layoutParameters, wheelItemCount, 0, 59, textSize, true)
        // The defaults give the AM/PM wheel the index range 0..1 with no wrapping.
        configurePicker(dayTimePicker, dayTimeValues, layoutParameters, wheelItemCount, textSize = textSize)
    }

    /**
     * The bounds are set before refresh so that the wheel rebuilds with the given range.
     * Registering this view as the listener routes every change to onValueChanged.
     */
    private fun configurePicker(picker: WheelPicker, values: WheelValues, params: LayoutParams, itemCount: Int, minIndex: Int = 0, maxIndex: Int = 1, textSize: Int, wrapSelectorWheel: Boolean = false) {
        picker.setAdapter(values)
        picker.layoutParams = params
        picker.setWheelItemCount(itemCount)
        picker.minIndex = minIndex
        picker.maxIndex = maxIndex
        picker.refresh()
        picker.textSize = textSize
        picker.setWrapSelectorWheel(wrapSelectorWheel)
        values.prepare()
        picker.setOnValueChangedListener(this)
        addView(picker)
    }

    private fun onHourChanged(value: String) {
        // Minute limits apply only when the hour wheel is at a boundary hour in the same half of
        // the day as that boundary. The minIndex check skips setting the range again when it is
        // already in place.
        if (minTime != null && dayTimePicker.currentValue == minTime.dayTime.name) {
            if (value.toInt() == minTime.hours.toInt() && minutePicker.minIndex != minTime.minutes.toInt()) {
                setMinuteRange(minTime.minutes.toInt(), 59)
            } else {
                setMinuteRange(0, 59)
            }
        }
        if (maxTime != null && dayTimePicker.currentValue == maxTime.dayTime.name) {
            if (value.toInt() == maxTime.hours.toInt() && minutePicker.maxIndex != maxTime.minutes.toInt()) {
                setMinuteRange(0, maxTime.minutes.toInt())
            } else if (value != minTime?.hours) {
                setMinuteRange(0, 59)
            }
        }
        updateMinuteBounds()
    }

    /**
     * Recomputes the minute range from the wheels' current values, so it corrects any range that
     * onHourChanged left behind. Hours are compared as strings.
     */
    private fun updateMinuteBounds() {
        val hour = hourPicker.currentValue
        val dayTime = dayTimePicker.currentValue
        if (minTime != null && hour == minTime.hours && dayTime == minTime.dayTime.name) {
            setMinuteRange(minTime.minutes.toInt(), 59)
        } else if (maxTime != null && hour == maxTime.hours && dayTime == maxTime.dayTime.name) {
            setMinuteRange(0, maxTime.minutes.toInt())
        } else {
            // Widening the range only when it is narrowed avoids a needless refresh, and the old
            // minute is selected again after the range is widened.
            if (minutePicker.minIndex != 0 || minutePicker.maxIndex != 59) {
                val oldValue = minutePicker.currentValue
                setMinuteRange(0, 59)
                minutePicker.setValue(oldValue)
            }
        }
    }

    /**
     * Switching halves applies that half's stored hour bounds, updates wrapping for the new span,
     * and then runs the hour logic so the minutes follow the new hour.
     */
    private fun onDayTimeChanged(value: String) {
        if (value == TimePickerFormat.DayTime.AM.name) {
            setHourRange(amMinIndex, amMaxIndex)
        } else if (value == TimePickerFormat.DayTime.PM.name) {
            setHourRange(pmMinIndex, pmMaxIndex)
        }

        updateWrapping(hourPicker)

        // This must run after setHourRange, because it reads the hour wheel's new min and max.
        adjustHourValue()
        onHourChanged(hourPicker.currentValue)
    }

    private fun updateSelectedTime() {
        selectedTime.setCurrentTimeValues(hourPicker.currentValue, minutePicker.currentValue, dayTimePicker.currentValue)
    }

    private fun setHourRange(minIndex: Int, maxIndex: Int) {
        hourPicker.minIndex = minIndex
        hourPicker.maxIndex = maxIndex

        var oldValue: String? = null
        // Hour labels are treated as 1-based here, so label "5" maps to index 4, and the current
        // value is kept only if that index lies within the new bounds.
        val currentValueAsInt = hourPicker.currentValue.toInt() - 1

        // Keep the current value only when it lies within the new range.
        if ((minIndex <= currentValueAsInt) && (currentValueAsInt <= maxIndex)) {
            oldValue = hourPicker.currentValue
        }

        hourPicker.refresh()
        oldValue?.also { hourPicker.setValue(oldValue) }
    }

    private fun setMinuteRange(minIndex: Int, maxIndex: Int) {
        minutePicker.minIndex = minIndex
        minutePicker.maxIndex = maxIndex

        var oldValue: String? = null
        // Minute labels are zero-based, so minute "00" is index 0.
        val currentValueAsInt = minutePicker.currentValue.toInt()

        if ((minIndex <= currentValueAsInt) && (currentValueAsInt <= maxIndex)) {
            oldValue = minutePicker.currentValue
        }

        // Wrapping is updated before refresh so the minute wheel rebuilds with the right mode.
        updateWrapping(minutePicker)
        minutePicker.refresh()

        oldValue?.also { minutePicker.setValue(oldValue) }
    }

    private fun adjustHourValue() {
        // On a span of four rows or fewer, the hour is taken from selectedTime, and hourIndex 9,
        // 10 or 11 is shifted down by two. For example, hourIndex 10 gives "8". selectedTime
        // changes from its default only when getFieldValue runs.
        if (hourPicker.maxIndex - hourPicker.minIndex <= 3) {
            var newValue: Int
            when (selectedTime.hourIndex) {
                9, 10, 11 -> {
                    newValue = selectedTime.hourIndex - 2
                    hourPicker.setValue(newValue.toString())
                }
                else -> hourPicker.setValue(selectedTime.hours)
            }
        }

        // Unless the hour sits on the lower bound, the minutes are opened to 0..59 again.
        if (hourPicker.currentValue.toInt() - 1 != hourPicker.minIndex) {
            setMinuteRange(0, 59)
        }
    }

    /**
     * A span of max − min ≤ 3 turns wrapping off, and a larger span turns it on. The flag is
     * changed only when it differs from the current mode.
     */
    private fun updateWrapping(picker: WheelPicker) {
        if ((picker.maxIndex - picker.minIndex) <= 3) {
            // Disable wrapping when the range has four items or fewer.
            if (picker.isWrapping) {
                picker.setWrapSelectorWheel(false)
            }
        } else {
            if (!picker.isWrapping) {
                picker.setWrapSelectorWheel(true)
            }
        }
    }

    /**
     * Applies the hour bounds for the half already chosen by setPickersToInitialValue, then
     * selects the initial value again, because the refresh calls can leave the wheels on other
     * values.
     */
    private fun resetPickers() {
        when (dayTimePicker.currentValue) {
            "AM" -> setHourRange(amMinIndex, amMaxIndex)
            "PM" -> setHourRange(pmMinIndex, pmMaxIndex)
        }
        // Update wrapping according to the range.
        updateWrapping(hourPicker)

        hourPicker.refresh()
        setPickersToInitialValue(initialValue)

        updateMinuteBounds()
    }

    /**
     * Selects the given value, else the min time if it is set, else the default value.
     */
    private fun setPickersToInitialValue(value: TimePickerFormat?) {
        if (value != null) {
            setPickersToSelectedValue(value)
        } else {
            if (hasMinTime) {
                // The first value of day time will depend on the min value.
                setPickersToSelectedValue(minTime!!)
            } else {
                setPickersToSelectedValue(TimePickerFormat.defaultValue)
            }
        }
    }

    private fun setPickersToSelectedValue(value: TimePickerFormat) {
        hourPicker.setValue(value.hours)
        minutePicker.setValue(value.minutes)
        dayTimePicker.setValue(value.dayTime.name)
        val hour = hourPicker.currentValue
        // Only the minimum's minute floor is applied here, and the check compares the hour without
        // checking AM/PM.
        if (hour == minTime?.hours) {
            setMinuteRange(minTime!!.minutes.toInt(), 59)
        }
    }

    /**
     * A change on the minute wheel needs no range work, so its branch is empty.
     */
    override fun onValueChanged(picker: WheelPicker, oldVal: String, newVal: String) {
        when (picker) {
            hourPicker -> {
                onHourChanged(newVal)
            }
            minutePicker -> {
            }
            dayTimePicker -> {
                onDayTimeChanged(newVal)
            }
        }
    }

    /**
     * Draws two lines around the middle row. With wheelItemCount 9 and an itemHeight of 40, top =
     * 4 × 40 − 5 = 155 and bottom = 5 × 40 = 200.
     */
    override fun onDraw(canvas: Canvas?) {
        dividerPaint.strokeWidth = 1.0f
        canvas?.drawLine(0f, selectedRegionTop, width.toFloat(), selectedRegionTop, dividerPaint)
        canvas?.drawLine(0f, selectedRegionBottom, width.toFloat(), selectedRegionBottom, dividerPaint)
    }

    private val selectedRegionTop: Float
        get() = ((wheelItemCount / 2).toFloat() * hourPicker.itemHeight - 5.0f)

    private val selectedRegionBottom: Float
        get() = ((wheelItemCount / 2 + 1).toFloat() * hourPicker.itemHeight)

    /**
     * The wheels are copied into selectedTime only here, so the returned string always matches
     * what is currently shown.
     */
    override fun getFieldValue(): String {
        updateSelectedTime()
        return selectedTime.getUTCFormat()
    }

    override fun setFieldValue(value: Any?) {
    }

    override fun reset() {
    }

    override fun getBottomMargin(): Int = 0


    override fun getField(): FormField = field

    override fun validate() {
    }

    companion object Factory {
        /**
         * Returns the result of addFieldToGroup. Field margins are applied only when the parent is
         * a ConstraintLayout.
         */
        fun create(activity: MainActivity, parent: ViewGroup, field: FormField, currentCount: Int): Boolean {
            val timePicker = TimePickerView(activity, field)
            val result = FormScreenBuilder.addFieldToGroup(activity, parent, currentCount, timePicker, field)
            if (parent is ConstraintLayout) {
                FormScreenBuilder.applyFieldMargins(activity, field)
            }
            return result
        }
    }
}
