/*
 * A form field where a member picks a visit date on a calendar and then a time from a grid;
 * subclasses supply the layout and build the date model from the field's JSON. initialize must run
 * first: it inflates the layout, builds the model in the target time zone, styles the labels and
 * bordered container, and ties the picker's range and selectable-day filter to the model. Callers
 * then reveal the time grid with showVisitTimes and showTimeSelection, or hide it again with
 * hideTimeSelection. Error state is pushed in through setErrorStatus, which marks the date and
 * time parts separately and toggles the error row; isValid only reflects the last status set.
 */
package com.gardafen.members.sdk.views.calendar

import android.annotation.SuppressLint
import android.graphics.Color
import android.transition.TransitionManager
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.base.BaseScreen
import app.datefield.BaseDateField
import app.display.DensityUtils
import app.res.R
import app.screens2.ScreenHost
import app.ui.AnimatedStateDrawable
import app.ui.FieldErrorState
import app.ui.FormElement
import app.ui.ValidatableField
import app.ui.ViewHelpers.findAncestorGroup
import app.ui.form.TextStyles
import app.ui.util.applyTypography
import app.ui.util.localize
import app.ui.util.localizeOrFormat
import app.ui.util.setPressedState
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.TDCalendarPicker
import org.json.JSONObject
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Normal label color; setErrorStatus swaps it for ERROR_RED only on the part that is missing.
 */
private const val LABEL_COLOR = 0xFF565757.toInt()
private const val ERROR_RED = 0xFFC9311A.toInt()
private const val BORDER_GRAY = 0xFF919393.toInt()
private const val MESSAGE_COLOR = 0xFF181919.toInt()

/**
 * activityBase is kept so a cleared error can be reported; baseViewController is read once, for
 * the time zone.
 */
abstract class CalendarFieldView<T : BaseDateField>(private val activityBase: MainActivity2, private val field: FormField, baseViewController: ScreenHost) : FrameLayout(activityBase), FormElement, ValidatableField {
    private var container: FrameLayout? = null
    private var dateLabel: TextView? = null
    private var timesLabel: TextView? = null
    private var errorLayout: LinearLayout? = null
    private var errorMessageView: TextView? = null

    protected var calendarPickerView: TDCalendarPicker? = null
    protected var timeSelectionGrid: SelectionGrid? = null
    // Assigned in initialize; the picker's selectable-day filter reads it, so touching it before
    // initialize throws.
    protected lateinit var calendarDataModel: T
    // Last value passed to setErrorStatus; validate never changes it.
    private var errorStatus = false
    private val validator = FieldErrorState(field)
    // The member's time zone from the screen's data; the device's zone when the screen has none.
    protected val targetTimeZone: TimeZone =
        (baseViewController as? BaseScreen)?.getTimeZone()?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()

    // Medium-length date style in the device locale, used only for the times heading.
    private val dayFormat = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault())

    // Falls back to the parent when no scene root ancestor is found
    private val sceneRoot = lazy {
        // Evaluated on first access and cached, including a null result.
        findAncestorGroup(this, R.id.sceneRoot) ?: this@CalendarFieldView.parent as? ViewGroup
    }

    protected abstract fun getLayout(): Int

    @SuppressLint("SetTextI18n")
    fun initialize(activityBase: MainActivity2) {
        field.view = this
        LayoutInflater.from(activityBase).inflate(getLayout(), this)

        // A missing or non-object field_data entry makes this cast throw.
        val data = field.data["field_data"] as JSONObject
        calendarDataModel = createDataModel(data, targetTimeZone)

        dateLabel = findViewById<TextView>(R.id.dateTitle)?.apply {
            text = "Visit date*".localize()
            setTextColor(LABEL_COLOR)
            applyTypography(TextStyles.mediumStyle)
        }

        container = findViewById<FrameLayout>(R.id.calendarContainer).apply {
            val padding = DensityUtils.intDpToPx(16)
            setPadding(padding, padding, padding, padding)
            setBackground(buildBackground())
        }

        val previousButton = findViewById<ImageView>(R.id.previousButton)
        val nextButton = findViewById<ImageView>(R.id.nextButton)
        calendarPickerView = findViewById<TDCalendarPicker>(R.id.calendarPicker)?.apply {
            setBackgroundColor(0)

            // The filter captures calendarDataModel, which is why the model is built above before
            // the picker is set up.
            setDateSelectableFilter { calendarDataModel.isDateSelectable(it) }

            // The model's start and end dates, as epoch milliseconds, bound the months the picker
            // offers.
            setup(activityBase, field, calendarDataModel.startDate.time, calendarDataModel.endDate.time, targetTimeZone)

            if (previousButton != null && nextButton != null)
                setNavigationButtons(previousButton, nextButton)

            setDividerHeight(DensityUtils.intDpToPx(125))
            setSelection(0)
        }

        // Hidden until showVisitTimes reveals it with a heading for the chosen day.
        timesLabel = findViewById<TextView>(R.id.timesTitle)?.apply {
            visibility = GONE
            setTextColor(LABEL_COLOR)
            applyTypography(TextStyles.mediumStyle)
        }

        timeSelectionGrid = findViewById<SelectionGrid>(R.id.timeGrid)?.apply {
            visibility = GONE
            setSpacing(DensityUtils.intDpToPx(16), DensityUtils.intDpToPx(12))
        }

        errorLayout = findViewById(R.id.error_layout)
        findViewById<ImageView>(R.id.error_icon)?.setColorFilter(ERROR_RED)

        errorMessageView = findViewById<TextView>(R.id.errorMessage)?.apply {
            setTextColor(MESSAGE_COLOR)
            applyTypography(TextStyles.regularStyle)
        }
    }

    protected open fun getErrorTitle(): String = "Visit date".localize().orEmpty()

    private fun buildBackground(): AnimatedStateDrawable = AnimatedStateDrawable().apply {
        val resetState = AnimatedStateDrawable.ViewState(Color.WHITE, BORDER_GRAY, DensityUtils.dpToPx(1f), DensityUtils.dpToPx(8f))
        // The error look copies the default and only changes the border to red.
        val errorState = resetState.copy(strokeColor = ERROR_RED)
        setViewState(AnimatedStateDrawable.ButtonState.DEFAULT, resetState)
        setViewState(AnimatedStateDrawable.ButtonState.ERROR, errorState)
    }

    override fun getBottomMargin(): Int = 0

    override fun getField(): FormField = field

    protected abstract fun createDataModel(data: JSONObject, timeZone: TimeZone) : T

    @SuppressLint("SetTextI18n")
    fun showVisitTimes(date: Date) {
        timesLabel?.apply {
            visibility = VISIBLE
            // The formatted day fills the placeholder, and the trailing asterisk marks the field
            // as required.
            text = "Visit times for %s*".localizeOrFormat(dayFormat.format(date))
        }
    }

    fun hideTimeSelection() {
        // The transition is started before the visibility changes so they animate.
        beginTransition()
        // Clearing the selection means a later hasMissingTime check sees no time picked.
        timeSelectionGrid?.clearSelection()
        timesLabel?.visibility = GONE
        timeSelectionGrid?.visibility = GONE
    }

    fun showTimeSelection() {
        beginTransition()
        timeSelectionGrid?.visibility = VISIBLE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Runs only when size or position changed, so the picker can adjust to its host's new
        // bounds.
        if (changed)
            findViewById<TDCalendarPicker>(R.id.calendarPicker).onHostLayoutChanged()
    }

    override fun setErrorMessage(message: String?) {
        errorMessageView?.setText(message)
    }

    override fun getFieldErrorMessage(): String? = validator.getFieldErrorMessage()

    // Example: status true with a day picked but no time: the date label and border stay normal,
    // the times label and grid turn red, and the error row shows. With false, the activity is told
    // the error cleared and both parts return to normal.
    override fun setErrorStatus(status: Boolean) {
        errorStatus = status
        if (!status)
            activityBase.onErrorCleared()

        val showDateError = hasMissingDate(errorStatus)
        dateLabel?.setTextColor(if (showDateError) ERROR_RED else LABEL_COLOR)
        container?.setPressedState(showDateError)

        val showTimesIssue = hasMissingTime(errorStatus)
        timesLabel?.setTextColor(if (showTimesIssue) ERROR_RED else LABEL_COLOR)
        timeSelectionGrid?.setErrorStatus(showTimesIssue)

        // Only showing the error is animated; clearing it applies at once.
        if (errorStatus)
            beginTransition()

        errorLayout?.visibility = if (errorStatus) VISIBLE else GONE
    }

    // Always false when no error is shown; subclasses may redefine what counts as a missing date.
    protected open fun hasMissingDate(showErrorState: Boolean): Boolean {
        return showErrorState && calendarPickerView?.selectedDate == null
    }

    protected open fun hasMissingTime(showErrorState: Boolean): Boolean {
        // Comparing with false means an absent grid, which gives null, never reports a missing
        // time.
        return showErrorState && (timeSelectionGrid?.hasSelection() == false)
    }

    override fun isValid(): Boolean = !errorStatus

    // Both are empty: validity comes only from setErrorStatus, and nothing is cleared here.
    override fun validate() {}

    override fun reset() {}

    protected open fun beginTransition() {
        // Does nothing when no scene root was found.
        sceneRootForTransition?.let { TransitionManager.beginDelayedTransition(it) }
    }

    protected val sceneRootForTransition: ViewGroup?
        get() = sceneRoot.value

    override fun isEditable(): Boolean {
        // Editability is decided by the field's error-state helper, not by this view.
        return validator.isEditable()
    }

}
