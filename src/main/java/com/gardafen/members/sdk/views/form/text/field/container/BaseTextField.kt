/*
 * A base horizontal field container that turns a FieldStatus into a PulseStateDrawable background
 * state, the parent FormFieldView's status and per-status subclass hooks, and that can run async
 * validation. Option strings in jalriRa.params drive its behaviour: ViewOnly and Locked override
 * any status that is set, Optional sets bypassIsValid, AsyncValidation adds the done and error
 * icons and allows validation, and Search maps the displayed text back to a stored value. The
 * FieldValidator is built lazily, and its four callbacks toggle the icons and the loading state,
 * then report to asyncValidationListener. Subclasses supply the text, the icons, the status
 * container and how a value is written to the view.
 */
package com.gardafen.members.sdk.views.form.text.field.container

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import app.base.BaseScreen
import app.display.DensityUtils
import app.res.ItemIds
import app.res.ViewIds
import app.jalrira.FieldValidator
import app.ui.AppUtils
import app.ui.CallbackListener
import app.ui.PulseComponentStyle
import app.ui.PulseStateDrawable
import app.ui.util.applyStatusStates
import app.ui.util.localize
import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.DoneIconView
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.FormFieldView.FormStatus
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer.FieldStatus
import com.gardafen.members.sdk.views.form.text.field.container.DropDownField.ItemChangedListener
import fieldvalidation.FieldViewFactory
import org.json.JSONArray

/**
 * controller may be null and is only passed to the FieldValidator. componentStyle is only used to
 * build the background drawable.
 */
abstract class BaseTextField(
    protected val jalriRa: FormField,
    protected val mainAct: MainActivity2,
    protected val controller: BaseScreen?,
    componentStyle: PulseComponentStyle = PulseComponentStyle.createDefault(),
) : LinearLayout(mainAct), FieldContainer {

    // ── Async validation ─────────────────────────────────────

    private val asyncValidatorLazy = lazy { createAsyncValidator() }
    /**
     * Reading this builds the FieldValidator and its callbacks, but only on first use. That first
     * use can come from validateIfNeeded, validateField, revalidateOnChange or
     * asyncValidationError.
     */
    private val asyncValidator: FieldValidator by asyncValidatorLazy

    /**
     * Gets onFailure when a validation starts, before loading is shown. After every result it gets
     * onSuccess from onValidationResult, carrying the validator's last response.
     */
    override var asyncValidationListener: CallbackListener? = null

    // ── Global field state ───────────────────────────────────

    override var bypassIsValid: Boolean =
        jalriRa.params?.contains("JalriRaOptionIsOptional") == true

    // ── State machine ────────────────────────────────────────

    // Initialized before the background is set, since setting it reads the drawable state.
    override var status: FieldStatus = if (
        jalriRa.params?.contains("JalriRaOptionViewOnly") == true
    ) {
        // A property initializer skips the setter below. So no background state, hook or parent
        // status is applied at construction; applyViewOnlyOption does that later.
        FieldStatus.VIEW_ONLY
    } else {
        FieldStatus.DEFAULT
    }
        set(value) {
            var status = value

            // Options win over the requested value, and ViewOnly is checked before Locked. For
            // example, setting FOCUSED on a field with JalriRaOptionLocked stores DISABLED and
            // runs the DISABLED branch.
            if (jalriRa.params?.contains("JalriRaOptionViewOnly") == true) {
                status = FieldStatus.VIEW_ONLY
            } else if (jalriRa.params?.contains("JalriRaOptionLocked") == true) {
                status = FieldStatus.DISABLED
            }

            // Stored before the branches run, so the hooks and onCreateDrawableState read the new
            // status.
            field = status

            when (status) {
                FieldStatus.DEFAULT -> {
                    backgroundStateList.applyState(PulseStateDrawable.PulseState.DEFAULT)
                    onDefaultStatus()

                    // Only DEFAULT clears this activity-wide flag and only FOCUSED sets it; other
                    // statuses leave it unchanged.
                    mainAct.isFieldFocused = false

                    setFormStatus(FormStatus.Idle)
                }

                FieldStatus.WARNING -> {
                    backgroundStateList.applyState(PulseStateDrawable.PulseState.WARNING)
                    onWarningStatus()
                }

                FieldStatus.ERROR -> {
                    backgroundStateList.applyState(PulseStateDrawable.PulseState.ERROR)
                    onErrorStatus()
                }

                FieldStatus.FOCUSED -> {
                    backgroundStateList.applyState(PulseStateDrawable.PulseState.FOCUSED)
                    mainAct.isFieldFocused = true

                    // FOCUSED also resets the parent form status to Idle, but it goes to the
                    // parent directly rather than through setFormStatus.
                    onFocusedStatus()

                    (parent as? FormFieldView)?.setFormStatus(FormStatus.Idle)
                }

                FieldStatus.VIEW_ONLY -> {
                    backgroundStateList.applyState(PulseStateDrawable.PulseState.LOCKED)

                    // Every child of the status container is hidden, then only the locked icon is
                    // shown. DISABLED hides the same children but shows no icon.
                    statusContainer?.children?.forEach {
                        it.visibility = GONE
                    }
                    lockedIcon.visibility = VISIBLE
                    onViewOnlyStatus()
                }

                FieldStatus.DISABLED -> {
                    backgroundStateList.applyState(PulseStateDrawable.PulseState.DISABLED)

                    statusContainer?.children?.forEach {
                        it.visibility = GONE
                    }
                    onDisabledStatus()
                }

                else -> {
                }
            }
        }

    /**
     * Falls back to Idle when the parent is missing or is not a FormFieldView, for example before
     * the view is attached.
     */
    protected val formStatus: FormStatus
        get() = (parent as? FormFieldView)?.formStatus ?: FormStatus.Idle

    // ── Visual elements ──────────────────────────────────────

    protected val lockedIcon: View = FieldViewFactory.createActionIcon(context)

    /**
     * These two stay null unless the field has JalriRaOptionAsyncValidation; every use goes
     * through a safe call.
     */
    protected val iconAsyncValidationError: ImageView?
    protected val iconDone: DoneIconView?

    protected val backgroundStateList: PulseStateDrawable =
        PulseStateDrawable.create(componentStyle)

    // ── Abstract members ─────────────────────────────────────

    abstract override val leftIcon: View

    /**
     * resolveFieldValue returns this when no search entry matches, while its search lookup reads
     * text directly.
     */
    protected open val plainText: String
        get() = text

    abstract override var text: String

    abstract override fun setContainerFocusable(focusable: Boolean)
    abstract override fun setContainerFocusableInTouchMode(focusable: Boolean)

    abstract override val statusContainer: ViewGroup?

    // ── Init ─────────────────────────────────────────────────

    init {
        // Runs before the background is set and replaces any layout params that were already
        // present.
        setupLayout()

        // The same option check appears in addAsyncViews and validateIfNeeded. That keeps the
        // icons non-null whenever they are added or validation runs.
        if (jalriRa.params?.contains("JalriRaOptionAsyncValidation") == true) {
            iconDone = FieldViewFactory.createBadgeView(context)
            iconAsyncValidationError = createAsyncErrorIcon()
        } else {
            iconDone = null
            iconAsyncValidationError = null
        }

        background = backgroundStateList
    }

    // ── Async icons ─────────────────────────────────────────

    private fun createAsyncErrorIcon(): ImageView {
        val icon = FieldViewFactory.createLeadingIcon(context)

        // Tapping the error icon shows the validator's last response; nothing happens when that
        // response is null.
        icon.setOnClickListener {
            asyncValidationError?.let { error ->
                mainAct.showError(error)
            }
        }

        // Marks this container as the accessibility label for the icon.
        setLabelFor(icon.id)
        return icon
    }

    // ── Async validator factory ─────────────────────────────

    private fun createAsyncValidator(): FieldValidator {
        // The callbacks are passed in this order: start, failure, success, and a second failure
        // path. Start hides both icons and turns on loading if this is a LoadingField. Both
        // failure paths show the error icon; success shows the done badge. The three result paths
        // finish in onValidationResult.
        return FieldValidator(
            jalriRa,
            controller,
            { requestCode, value ->
                asyncValidationListener?.onFailure(requestCode, value)

                iconDone?.visibility = GONE
                iconAsyncValidationError?.visibility = GONE

                (this as? LoadingField)?.setLoading(true)
            },

            { requestCode, _ ->
                iconDone?.visibility = GONE
                iconAsyncValidationError?.visibility = VISIBLE
                onValidationResult(localize("Validation Failed.").orEmpty(), requestCode)
            },

            { requestCode, _ ->
                iconAsyncValidationError?.visibility = GONE
                iconDone?.showDone()

                onValidationResult(localize("Validated Successfully.").orEmpty(), requestCode)
            },

            { requestCode, _ ->
                iconDone?.visibility = GONE
                iconAsyncValidationError?.visibility = VISIBLE
                onValidationResult(localize("Validation Failed").orEmpty(), requestCode)
            }
        )
    }

    /**
     * Stops loading, hides the parent's error text, and reports the last response to the listener.
     * It then announces the result message for accessibility.
     */
    private fun onValidationResult(message: String, requestCode: Long) {
        (this as? LoadingField)?.setLoading(false)

        (parent as? FormFieldView)?.hideErrorMessage()
        asyncValidationListener?.onSuccess(requestCode, asyncValidationError)

        announceForAccessibility(message)
    }

    // ── Field value ──────────────────────────────────────────

    open override var fieldValue: String?
        get() = resolveFieldValue()
        set(value) {
            // Writing goes straight to the subclass. Reading goes through resolveFieldValue, so a
            // search field can return a stored value instead of its displayed text.
            applyFieldValue(value)
        }

    /** Applies the field value to the underlying view. */
    protected abstract fun applyFieldValue(value: String?)

    /**
     * Reading this forces the validator to be created, even on fields without the async option.
     */
    val asyncValidationError: String?
        get() = asyncValidator.getLastResponse()

    // ── Layout ───────────────────────────────────────────────

    private fun setupLayout() {
        val height = resources.getDimensionPixelSize(ViewIds.fieldContainerHeight)

        // The height comes from a dimension resource, and the top margin is 8 dp converted to
        // pixels.
        id = ItemIds.fieldContainer
        orientation = HORIZONTAL

        val lp = LayoutParams(LayoutParams.MATCH_PARENT, height)

        lp.topMargin = DensityUtils.intDpToPx(8)
        layoutParams = lp
    }

    // ── Shared helpers ───────────────────────────────────────

    /** Adds async validation icons to the given container if the field requires it. */
    protected fun addAsyncViews(container: ViewGroup) {
        if (jalriRa.params?.contains("JalriRaOptionAsyncValidation") == true) {
            // The error icon is added before the done icon. Both are non-null here because init
            // created them under the same option.
            container.addView(iconAsyncValidationError)
            container.addView(iconDone)
        }
    }

    /** Applies view-only status when the option is set. */
    protected fun applyViewOnlyOption() {
        if (jalriRa.params?.contains("JalriRaOptionViewOnly") == true) {
            // Goes through the setter, so the LOCKED background, hidden status children and the
            // locked icon are applied. The initial value does not do this.
            status = FieldStatus.VIEW_ONLY
        }
    }

    /**
     * Resolves the field text value, handling search-option lookup.
     */
    protected open fun resolveFieldValue(): String? {
        val text = plainText

        if (jalriRa.params?.contains("JalriRaOptionSearch") == true) {
            // The localized current_location suffix, with its leading space, is removed first. So
            // a display text of "Home" plus that suffix matches an entry whose text is "Home".
            val search = this.text.replace(
                " " + localize("current_location"),
                ""
            )

            val searchData =
                AppUtils.getFieldDataValue(jalriRa, "search_data")

            // Entries with empty text never match, and the first match wins. If search_data is not
            // a JSONArray, the lookup is skipped and plainText is returned.
            if (searchData is JSONArray) {
                for (i in 0 until searchData.length()) {
                    val entry = searchData.optJSONObject(i)
                    if (entry != null) {
                        val entryText = entry.optString("text")
                        if (entryText.isNotEmpty() && search == entryText) {
                            return entry.optString("value")
                        }
                    }
                }
            }
        }
        return text
    }

    // ── Async validation flow ────────────────────────────────

    protected fun validateIfNeeded() {
        // Async validation runs only for editable fields with the option set and with non-empty
        // jalriRa.text.
        if (jalriRa.params?.contains("JalriRaOptionAsyncValidation") == true
            && jalriRa.params?.contains("JalriRaOptionLocked") != true
            && jalriRa.params?.contains("JalriRaOptionViewOnly") != true
            && jalriRa.text.isNotEmpty()
        ) {
            // Validates fieldValue, so search fields are checked by their resolved value. The
            // emptiness test uses jalriRa.text, not the view's current text.
            asyncValidator.validate(fieldValue)
        }
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Enabling always requests DEFAULT, which the setter still turns into VIEW_ONLY or
        // DISABLED when those options are set. DEFAULT also clears isFieldFocused and sets the
        // parent to Idle.
        status = if (!enabled) FieldStatus.DISABLED else FieldStatus.DEFAULT
    }

    protected fun setFormStatus(state: FormStatus) {
        val parent = parent as? FormFieldView
        // Does nothing when the parent is not a FormFieldView.
        parent?.setFormStatus(state)
    }

    // ── Hooks ────────────────────────────────────────────────

    abstract override var itemChangedListener: ItemChangedListener?

    protected open fun onDefaultStatus() {
    }

    /**
     * Each on*Status hook runs from the status setter after the background state is applied. The
     * defaults do nothing.
     */
    protected open fun onFocusedStatus() {
    }

    protected open fun onWarningStatus() {
    }

    protected open fun onErrorStatus() {
    }

    protected open fun onDisabledStatus() {
    }

    protected open fun onViewOnlyStatus() {
    }

    /**
     * Unlike validateIfNeeded, this and revalidateOnChange skip the option, locked and empty-text
     * checks, and call the validator directly.
     */
    protected open fun validateField() {
        asyncValidator.validateImmediately(fieldValue)
    }

    protected open fun revalidateOnChange() {
        asyncValidator.validateIfChanged(fieldValue)
    }

    protected override fun onCreateDrawableState(extraSpace: Int): IntArray? {
        val state = super.onCreateDrawableState(extraSpace)
        // The framework calls this when drawable state is rebuilt. It adds the states for the
        // current status, which is why status has to exist before the background is set.
        return state.applyStatusStates(status)
    }

    override fun setContainerEnabled(enabled: Boolean) {
        // Goes through setEnabled, so the status changes as well as the enabled flag.
        setEnabled(enabled)
    }
}
