package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.TimePickerDialog
import android.text.format.DateFormat
import app.base.BaseScreen
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import java.util.Calendar
import java.util.Locale

/**
 * Time field: the input is not typed into; a tap opens a time picker and the picked time is
 * written as "h:mm AM" (or "HH:mm" when the device uses a 24-hour clock).
 */
@SuppressLint("ViewConstructor")
class PickerTextField(
    mainAct: MainActivity2,
    host: FormFieldView,
    controller: BaseScreen?,
    jalriRa: FormField,
) : TextInputFieldView(mainAct, host, controller, jalriRa) {

    init {
        // The input cannot take focus, so no keyboard opens. Only the picker changes the text.
        textInputView.isFocusable = false
        textInputView.isCursorVisible = false
        textInputView.setOnClickListener { showPicker() }
    }

    /** Opens the picker at the shown time, or at now when the field is empty. */
    fun showPicker() {
        if (!textInputView.isEnabled) return
        val now = Calendar.getInstance()
        // Read each time the picker opens, so the dialog and the written text follow the current
        // clock setting.
        val is24Hour = DateFormat.is24HourFormat(context)
        // Null for empty or unreadable text, and then the picker opens at the current time.
        val shown = parse(text)
        TimePickerDialog(
            context,
            { _, hour, minute -> text = format(hour, minute, is24Hour) },
            shown?.first ?: now.get(Calendar.HOUR_OF_DAY),
            shown?.second ?: now.get(Calendar.MINUTE),
            is24Hour
        ).show()
    }

    companion object {
        /** For example 13:05 gives "1:05 PM", or "13:05" on a 24-hour clock. */
        fun format(hour: Int, minute: Int, is24Hour: Boolean): String =
            if (is24Hour) String.format(Locale.US, "%02d:%02d", hour, minute)
            else String.format(
                Locale.US, "%d:%02d %s",
                if (hour % 12 == 0) 12 else hour % 12, minute, if (hour < 12) "AM" else "PM"
            )

        /** Reads a time written by [format]; null for any other text. */
        fun parse(text: String): Pair<Int, Int>? {
            // Takes "1:05 PM", "01:05pm" and "13:05". The suffix is optional, ignores case, and
            // may follow the minutes with or without a space.
            val match = Regex("^(\\d{1,2}):(\\d{2})(?:\\s*([AaPp][Mm]))?$").find(text.trim()) ?: return null
            var hour = match.groupValues[1].toInt()
            val minute = match.groupValues[2].toInt()
            val meridiem = match.groupValues[3].uppercase(Locale.US)
            // "1:05 PM" gives 13:05 and "12:30 AM" gives 0:30. An hour of 13 or more keeps its
            // value even with a PM suffix.
            if (meridiem == "PM" && hour < 12) hour += 12
            if (meridiem == "AM" && hour == 12) hour = 0
            // Out-of-range text such as "25:00" or "9:75" gives null.
            return if (hour in 0..23 && minute in 0..59) hour to minute else null
        }
    }
}
