package com.gardafen.members.sdk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import app.ui.FontFactory
import com.gardafen.members.sdk.data.FormField
import com.squareup.timessquare.CalendarPickerView
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The month calendar of a date field: the months from a first to a last day, one day picked at a
 * time, in the app's fonts. Optional arrow buttons move a month back or forward.
 */
class TDCalendarPicker(context: Context, attrs: AttributeSet?) : CalendarPickerView(context, attrs) {

    private var timeZone: TimeZone = TimeZone.getDefault()

    /**
     * Shows the months from startDate to endDate (the last day included) in that time zone; an
     * end on or before the start shows the start's month only.
     */
    fun setup(context: Context, field: FormField, startDate: Date, endDate: Date, timeZone: TimeZone) {
        this.timeZone = timeZone
        val end = Calendar.getInstance(timeZone).apply {
            // An end on or before the start falls back to the start, so the range always holds at
            // least the start's month.
            time = if (endDate.after(startDate)) endDate else startDate
            // One day is added so that endDate itself is shown. For example, an end of 31 March is
            // passed as 1 April.
            add(Calendar.DAY_OF_MONTH, 1)
        }
        setTypeface(FontFactory.fieldBodyFont().typeface)
        contentDescription = field.accessibilityLabel ?: field.title
        init(startDate, end.time, Locale.getDefault()).inMode(SelectionMode.SINGLE)
    }

    /** The arrows scroll one month back and one month forward. */
    fun setNavigationButtons(previousButton: ImageView, nextButton: ImageView) {
        // List positions are months. The index is kept within 0..count-1, so the arrows stop at
        // the first and last month.
        previousButton.setOnClickListener { smoothScrollToPosition((firstVisiblePosition - 1).coerceAtLeast(0)) }
        nextButton.setOnClickListener { smoothScrollToPosition((firstVisiblePosition + 1).coerceAtMost(count - 1)) }
    }

    /** Shows the month of that day; when smooth is set it does so after the pending layout pass. */
    fun moveToDate(date: Date, smooth: Boolean) {
        // post waits for the layout that is already queued, so the scroll works on measured month
        // rows.
        if (smooth) post { scrollToDate(date) } else scrollToDate(date)
    }

    /** The host changed size: the month rows are measured again. */
    fun onHostLayoutChanged() {
        post { invalidateViews() }
    }
}
