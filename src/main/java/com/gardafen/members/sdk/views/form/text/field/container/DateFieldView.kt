package com.gardafen.members.sdk.views.form.text.field.container

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import app.base.BaseScreen
import app.ui.getDateFormat
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Date field: the input is not typed into; a tap opens a calendar and the picked day is written
 * in the field's date format (MM/dd/yyyy, or dd/MM/yyyy with the international option).
 */
@SuppressLint("ViewConstructor")
class DateFieldView(
    mainAct: MainActivity2,
    host: FormFieldView,
    controller: BaseScreen?,
    jalriRa: FormField,
) : TextInputFieldView(mainAct, host, controller, jalriRa) {

    /**
     * With strict parsing, day 31 of a 30-day month fails to parse instead of rolling into the
     * next month. Locale.US keeps the digits and separators the same on every device.
     */
    private val dateFormat = SimpleDateFormat(jalriRa.getDateFormat(), Locale.US).apply { isLenient = false }

    init {
        // The input cannot take focus, so no keyboard opens. The click listener below is the only
        // way to change the text.
        textInputView.isFocusable = false
        textInputView.isCursorVisible = false
        textInputView.setOnClickListener { showPicker() }
    }

    /** Opens the calendar at the shown day, or at today when the field is empty. */
    fun showPicker() {
        // A locked or view-only field is disabled, so it never opens the calendar.
        if (!textInputView.isEnabled) return
        val calendar = Calendar.getInstance()
        try {
            if (text.isNotEmpty()) dateFormat.parse(text)?.let { calendar.time = it }
        } catch (e: ParseException) {
            // An unreadable text opens the calendar at today.
        }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                val picked = Calendar.getInstance().apply { set(year, month, day) }
                text = dateFormat.format(picked.time)
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}
