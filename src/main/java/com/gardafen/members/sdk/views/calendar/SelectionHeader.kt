/*
 * Shows a horizontal row of equal-width date/time slots, one per placeholder given to
 * setSelections, and tracks which slot is selected by its index in items. Callers fill the
 * selected slot through updateSelectedItem, which stores the calendar and writes the formatted
 * date and optional time as its text. A slot is complete only when it has both a calendar and a
 * chosen time; isComplete, firstInvalidItem and lastInvalidItem scan the slots for this.
 * setErrorStatus marks incomplete slots, or slots with duplicate calendars once every slot is
 * complete. setSelections must run first, because selectedItem and updateSelectedItem index items
 * with selectedIndex.
 */
package com.gardafen.members.sdk.views.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.graphics.ColorUtils
import app.display.DensityUtils.intDpToPx
import kotlin.collections.Grouping
import kotlin.collections.eachCount
import app.ui.AnimatedStateDrawable.ButtonState
import app.ui.util.setPressedState
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Horizontal linear layout of date/time items
 */
class SelectionHeader(context: Context?, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    /**
     * Called from selectItem only when a different slot becomes selected; the calendar is null
     * while that slot is still unfilled.
     */
    interface OnItemSelectListener {
        fun onItemSelected(view: View, calendar: Calendar?)
    }

    /**
     * Both formats use the default locale, and setTimezone changes the zone of both so the shown
     * text follows one zone.
     */
    private val dateFormat = SimpleDateFormat("EE, MMM d", Locale.getDefault())
    private val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault())
    /**
     * -1 means nothing is selected; setSelections ends by selecting slot 0.
     */
    private var selectedIndex = -1
    private val items = ArrayList<DateTimeItem>()
    private var onItemSelectListener: OnItemSelectListener? = null

    init {
        orientation = HORIZONTAL
        minimumHeight = intDpToPx(62)
    }

    /**
     * Gives the date alone, or the date and the time on two lines when a time is given.
     */
    private fun formatDateTime(date: Date, time: Date?): String {
        var dateTime = dateFormat.format(date)
        if (time != null) {
            dateTime += "\n" + timeFormat.format(time)
        }
        return dateTime
    }

    /**
     * Returns early when the item is already selected, so the listener fires only on a change; the
     * new slot becomes non-focusable and the previous one focusable again.
     */
    private fun selectItem(item: DateTimeItem) {
        if (!(selectedIndex != -1 && items.size > selectedIndex && item == items[selectedIndex])) {
            item.setFocusable(false)
            item.setSelected(true)

            if (selectedIndex >= 0) {
                items[selectedIndex].setFocusable(true)
                items[selectedIndex].setSelected(
                    false
                )
            }
            selectedIndex = items.indexOf(item)
            if (onItemSelectListener != null) {
                onItemSelectListener!!.onItemSelected(
                    item,
                    items[selectedIndex].calendar
                )
            }
        }
    }

    private val firstInvalidItem: DateTimeItem?
        get() {
            for (item in items) {
                if (!item.isComplete) {
                    return item
                }
            }
            return null
        }

    /**
     * Sets the pressed state on every item, true where the filter matches and false elsewhere, so
     * marks from an earlier call are cleared.
     */
    private fun setItemsErrorStatus(filter: (DateTimeItem) -> Boolean) {
        for (item in items) {
            item.setPressedState(filter(item))
        }
    }

    val isComplete: Boolean
        get() {
            for (item in items) {
                if (!item.isComplete) {
                    return false
                }
            }
            return true
        }

    /**
     * Returns true when no item holds the given date
     */
    operator fun contains(date: Calendar): Boolean {
        for (item in items) {
            if (item.calendar == date) {
                return false
            }
        }
        return true
    }

    fun selectFirstInvalid() {
        val first = firstInvalidItem
        if (first != null) {
            selectItem(first)
        }
    }

    fun selectNext() {
        // Moves only to the next slot, and only if that slot has no calendar yet; on the last slot
        // nothing happens.
        if (selectedIndex < items.size - 1 && items[selectedIndex + 1].calendar == null) {
            selectItem(items[selectedIndex + 1])
        }
    }

    val calendars: List<Calendar?>
        get() {
            // The returned list is new, but the Calendar objects are the items' own, so changing
            // one changes its item.
            val calendars = arrayOfNulls<Calendar?>(items.size)
            for (i in items.indices) {
                calendars[i] = items[i].calendar
            }
            return listOf(*calendars)
        }
    val lastInvalidItem: DateTimeItem?
        get() {
            // Scans from the end, so with slots 0 and 2 incomplete this returns slot 2.
            for (i in items.indices.reversed()) {
                if (!items[i].isComplete) {
                    return items[i]
                }
            }
            return null
        }

    fun updateSelectedItem(day: Calendar, time: Calendar?) {
        if (selectedIndex > items.size) {
            return
        }
        val item = items[selectedIndex]
        // The hour and minute of time are written into day itself; a day at 00:00 and a time at
        // 14:30 give day at 14:30 on the same date. Without a time the slot stays incomplete.
        if (time != null) {
            day[Calendar.HOUR_OF_DAY] = time[Calendar.HOUR_OF_DAY]
            day[Calendar.MINUTE] = time[Calendar.MINUTE]
            item.isTimeSelected = true
        } else {
            item.isTimeSelected = false
        }
        item.calendar = day
        item.text = formatDateTime(day.time, time?.time)
    }

    fun setErrorStatus(error: Boolean) {
        if (isComplete) {

            // Check if there are duplicate dates if this selection is complete
            val indexMap: Map<Calendar?, Int> = CalendarKeySource(items).eachCount()
            val duplicateIndexMap: MutableMap<Calendar?, Int> = LinkedHashMap()
            for ((key, value) in indexMap) {
                if (value > 1) {
                    duplicateIndexMap.put(key, indexMap[key]!!)
                }
            }
            setItemsErrorStatus { error && duplicateIndexMap.containsKey(it.calendar) }
        } else {
            // Before every slot is complete, only the unfinished slots are marked.
            setItemsErrorStatus { error && !it.isComplete }
        }
    }

    /**
     * Each call appends new slots to any existing ones. Zero width with weight 1 shares the width
     * equally, and the 6dp margins sit only on inner sides, giving 12dp between slots. An empty
     * array leaves items empty, so items[0] throws.
     */
    fun setSelections(placeholders: Array<String>) {
        for (i in placeholders.indices) {
            val item = DateTimeItem(context)
            item.placeholder = placeholders.get(index = i)
            val params = LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1f
            )
            params.setMargins(
                if (i > 0) intDpToPx(6) else 0,
                0,
                if (i < placeholders.size - 1) intDpToPx(6) else 0,
                0
            )
            item.layoutParams = params
            item.setOnClickListener { selectItem(item) }
            items.add(item)
            addView(item)
        }
        selectItem(items[0])
    }

    fun setTimezone(timezone: TimeZone) {
        dateFormat.timeZone = timezone
        timeFormat.timeZone = timezone
    }

    val selectedDateIndex: Int
        get() = selectedIndex
    val selectedItem: DateTimeItem
        get() = items[selectedIndex]
    val selectionItems: List<DateTimeItem>
        get() = items
    val selectionItemsSize: Int
        get() = selectionItems.size

    fun setOnItemSelectListener(onItemSelectListener: OnItemSelectListener) {
        this.onItemSelectListener = onItemSelectListener
    }

    class DateTimeItem(context: Context) : ColorStateTextView(context) {
        var calendar: Calendar? = null
        var isTimeSelected = false
        /**
         * The placeholder is shown only while the text is empty, so it never replaces a formatted
         * date.
         */
        var placeholder: String? = null
            set(value) {
                field = value
                if (text == null || text.length == 0) {
                    text = value
                }
            }

        /**
         * SELECTED and PRESSED share one target color; ERROR uses its own color only on the
         * selected slot and otherwise the same color as the default branch.
         */
        override fun updateTextColorToState(target: ButtonState, pct: Float) {
            val currentColor = currentTextColor

            // Convert state to interpolation, choose appropriate color
            val targetColor = when (target) {
                ButtonState.SELECTED, ButtonState.PRESSED -> {
                    0xFF0060FC.toInt()
                }
                ButtonState.ERROR -> {
                    if (isSelected) {
                        0xFFC9311A.toInt()
                    } else {
                        0xFF565757.toInt()
                    }
                }
                else -> {
                    0xFF565757.toInt()
                }
            }

            // Set the color interpolated by state between current and next
            if (currentColor != targetColor) {
                // Blends from the current color toward the target by pct, so 0 keeps the current
                // color and 1 reaches the target.
                setTextColor(ColorUtils.blendARGB(currentColor, targetColor, pct))
            }
        }

        val isComplete: Boolean
            get() = calendar != null && isTimeSelected
    }

    /**
     * Adapts the items to Grouping so eachCount can count them by calendar; unfilled items share
     * the null key.
     */
    private class CalendarKeySource(source: Iterable<DateTimeItem>) :
        Grouping<DateTimeItem, Calendar?> {
        private val source: Iterable<DateTimeItem>

        override fun keyOf(item: DateTimeItem): Calendar? {
            return item.calendar
        }

        override fun sourceIterator(): Iterator<DateTimeItem> {
            return source.iterator()
        }

        init {
            this.source = source
        }
    }
}
