/*
 * Builds a vertical form field that holds one checkbox button per option of a FormField, with
 * layout and behaviour switched by flags in the field's params. The init block adds, in order, an
 * optional divider, a title, an optional horizontal container, the option buttons and a hidden
 * error label. The form then calls isEditable, getFieldErrorMessage and getFieldValue to check and
 * read the checked states, and calls setFieldValue and matchesProperty to write them through
 * setOptionChecked. Error display goes through applyErrorStatus and setErrorLabelVisible, which
 * animate through a delayed transition on an ancestor scene root. Checking any option hides a
 * visible error label through the companion's onOptionChecked.
 */
package com.gardafen.members.sdk.views

import android.transition.TransitionManager
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import app.ui.form.FormScreenBuilder
import app.ui.form.TextStyles
import com.gardafen.members.sdk.MainActivity
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.form.text.label.FormTextLabelTextView
import app.display.DensityUtils.intDpToPx
import app.ui.util.applyTypography
import app.ui.util.localize
import app.ui.util.localizeOrFormat
import app.ui.util.setFlagged
import app.ui.util.tintCompoundDrawables
import app.ui.AppUtils
import app.util.DebugLog
import app.ui.FieldErrorState
import app.ui.FormElement
import app.ui.ValidatableField
import app.ui.ViewHelpers
import form.state.PropertyAware
import fieldaction.FieldProperty
import app.res.ColorRes as Colors
import app.res.DimenRes as Dimens
import app.res.DrawableIds as Drawables
import app.res.ItemIds as Ids
import app.screens2.ScreenHost

/**
 * Registers itself as field.view during construction, so code that reads field.view gets this
 * group back.
 */
open class CheckboxFieldGroupView(
    protected val activity: MainActivity,
    private val field: FormField,
    protected val controller: ScreenHost
) : LinearLayout(activity), FormElement, PropertyAware, ValidatableField {

    private val fieldController = FieldErrorState(field)
    /**
     * Keyed by option name and filled in option order. If two options share a name, the later
     * button replaces the earlier one in the map, although both buttons stay in the layout.
     */
    @JvmField
    val checkboxes: MutableMap<String, CheckBoxFieldButton> = mutableMapOf()
    private var titleLabel: FormTextLabelTextView? = null
    /**
     * Starts as the group itself. addContainer swaps in a nested row, so addContainer must run
     * before addOptions for the buttons to land in that row.
     */
    private var container: ViewGroup = this
    private var errorLabel: AppCompatTextView? = null
    /**
     * Set only by setErrorMessage and shown on the next setErrorStatus call. errorStatus alone
     * backs isValid.
     */
    private var errorMessage: String? = null
    private var errorStatus = false
    private val horizontalLayout = field.params?.contains("JalriRaOptionHorizontalLayout") == true
    /**
     * Resolved on the first transition, usually after the view is attached. It falls back to the
     * direct parent, and a null result means changes are applied without animation.
     */
    private val sceneRoot: ViewGroup? by lazy {
        ViewHelpers.findAncestorGroup(this, Ids.transitionRoot) ?: parent as? ViewGroup
    }
    /**
     * True only when the agreement flag is present and the optional flag is absent.
     */
    private val isAgreement = field.params?.contains("JalriRaOptionIsAgreement") == true &&
        field.params?.contains("JalriRaOptionIsOptional") != true
    /**
     * After addOptions this holds the button of the last option, or null when there are no
     * options. The agreement branch of getFieldValue reads it.
     */
    var checkbox: CheckBoxFieldButton? = null
        private set

    init {
        field.view = this
        orientation = VERTICAL
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES)

        // The order of these calls is the vertical order of the children, with the error label
        // always last.
        addTopDivider()
        addTitle()
        if (horizontalLayout) addContainer()
        addOptions()
        addErrorLabel()
    }

    /**
     * Falls back from a non-empty title to a localized agreement label, and then to the raw field
     * name.
     */
    private val fieldTitle: String
        get() = if (!this.field.title.isNullOrEmpty()) this.field.title
                else if (isAgreement) "Required agreement".localizeOrFormat()
                else this.field.name

    private fun createDivider(bottomMargin: Int): View {
        val divider = View(activity)
        val params = LayoutParams(
            LayoutParams.MATCH_PARENT,
            divider.resources.getDimensionPixelSize(Dimens.dividerHeight)
        )
        params.bottomMargin = bottomMargin
        divider.layoutParams = params
        divider.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        divider.isFocusable = false
        divider.setBackgroundColor(ResourcesCompat.getColor(divider.resources, Colors.dividerColor, null))
        return divider
    }

    /**
     * checkboxMode is read here during the base constructor. A subclass override runs before the
     * subclass's own properties are initialized, so it must not depend on them.
     */
    private fun createCheckbox(index: Int, option: FieldOption): CheckBoxFieldButton {
        return CheckBoxFieldButton.create(
            this@CheckboxFieldGroupView, activity, controller,
            option, checkboxMode, index
        )
    }

    /**
     * The label is built hidden and shown only through setErrorLabelVisible. setLabelFor marks
     * this group as the accessibility label of the error label's generated id.
     */
    private fun addErrorLabel() {
        val label = AppCompatTextView(context)
        label.id = View.generateViewId()
        label.visibility = GONE
        label.compoundDrawablePadding = intDpToPx(8)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.bottomMargin = intDpToPx(8)
        label.layoutParams = params
        label.setTextColor(0xFF181919.toInt())
        label.applyTypography(TextStyles.regularStyle)
        label.setCompoundDrawablesWithIntrinsicBounds(Drawables.errorIcon, 0, 0, 0)
        label.tintCompoundDrawables(0xFFC9311A.toInt())
        setLabelFor(label.id)
        addView(label)
        errorLabel = label
    }

    private fun addOptions() {
        field.options.forEachIndexed { i, option ->
            val checkbox = createCheckbox(i, option)

            if (horizontalLayout) {
                // Assumes CheckBoxFieldButton.create has already assigned margin-capable layout
                // params. In a row, each button wraps its content with spacing at its end.
                val mlp = checkbox.layoutParams as MarginLayoutParams
                mlp.width = LayoutParams.WRAP_CONTENT
                mlp.marginEnd = intDpToPx(16)
                checkbox.layoutParams = mlp
            }

            container.addView(checkbox)
            option.view = checkbox
            checkboxes[option.name] = checkbox
            checkbox.updateAccessibilityText()
            // Every change, including programmatic ones from setOptionChecked or CLEAR_INPUT, is
            // routed to onOptionChecked.
            checkbox.addCheckedChangeListener { buttonView, isChecked ->
                onOptionChecked(this@CheckboxFieldGroupView, buttonView, isChecked)
            }

            setFiledOptionItemSeparator(option)
            this.checkbox = checkbox
        }
    }

    /**
     * Reads the flag from the option's own field and adds the divider directly to this group after
     * each option. Dividers are never added in horizontal layout.
     */
    private fun setFiledOptionItemSeparator(option: FieldOption) {
        val field = option.field
        val hasSeparator = field.params?.contains("JalriRaOptionShowDividerBetweenItems") == true
        if (hasSeparator && !horizontalLayout) {
            addView(createDivider(resources.getDimensionPixelSize(
                Dimens.itemDividerMargin)))
        }
    }

    private fun addContainer() {
        val c = LinearLayout(context)
        addView(c)
        container = c
    }

    /**
     * A null or empty fieldOptionName selects every option. Otherwise only options with that name
     * are used, so with options a and b and name "b", only b is touched. Of the selected options,
     * only buttons that fail isOptionValid receive the flag. The label is shown only when error is
     * true and message is not null.
     */
    private fun applyErrorStatus(error: Boolean, fieldOptionName: String?, message: String? = null) {
        val options = field.options.filterTo(mutableListOf()) {
            fieldOptionName.isNullOrEmpty() || it.name == fieldOptionName
        }
        val unselectedCheckboxes = options.mapNotNull { it.view as? CheckBoxFieldButton }.filter { !it.isOptionValid() }
        unselectedCheckboxes.forEach {
            it.setErrorStatus(error)
        }
        errorLabel?.text = message
        setErrorLabelVisible(error && message != null)
    }

    /**
     * With a blank title no label is created, titleLabel stays null, and later color and
     * typography changes skip it.
     */
    private fun addTitle() {
        val title = field.title
        if (title.isBlank()) return

        if (field.params?.contains("JalriRaOptionHideTitle") != true) {
            val label = FormTextLabelTextView(activity)
            label.text = field.title ?: ""
            val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            params.bottomMargin = label.resources.getDimensionPixelSize(Dimens.titleBottomMargin)
            label.layoutParams = params
            label.setFormTextLabelAccessibilityDelegate(field)
            label.setTextColor(0xFF575757.toInt())
            label.applyTypography(TextStyles.mediumStyle)
            addView(label)
            titleLabel = label
        }
    }

    /**
     * Runs only when JalriRaOptionHasBottomDivider is present. The margin resource depends on
     * whether item separators are enabled.
     */
    private fun addTopDivider() {
        if (field.params?.contains("JalriRaOptionHasBottomDivider") != true) return
        val hasSeparator = field.params?.contains("JalriRaOptionShowDividerBetweenItems") == true
        val dividerResource = if (hasSeparator) Dimens.itemDividerMargin else Dimens.bottomDividerMargin
        addView(createDivider(resources.getDimensionPixelSize(dividerResource)))
    }

    private fun setErrorLabelVisible(visible: Boolean) {
        // Must be called before the visibility and color changes so the transition captures the
        // start state.
        beginTransition()
        errorLabel?.visibility = if (visible) View.VISIBLE else GONE
        titleLabel?.setTextColor(if (visible) 0xFFC9311A.toInt() else 0xFF575757.toInt())
    }

    /**
     * Agreement fields need every option valid, required fields need at least one checked box, and
     * optional fields always pass. For example, a required group with no boxes checked returns
     * false.
     */
    override fun isEditable(): Boolean {
        return if (isAgreement) {
            allOptionsValid()
        } else if (field.params?.contains("JalriRaOptionIsOptional") != true) {
            checkboxes.values.any { it.isChecked }
        } else {
            true
        }
    }

    /**
     * Returns true when there are no checkboxes, because all() on an empty collection is true.
     */
    fun allOptionsValid(): Boolean = checkboxes.values.all { it.isOptionValid() }

    private fun beginTransition() {
        val root = sceneRootForTransition ?: return
        TransitionManager.beginDelayedTransition(root)
    }

    /**
     * Returns true when the property was handled. IS_SELECTED returns whether a matching option
     * button was found.
     */
    override fun matchesProperty(property: FieldProperty): Boolean {
        when (property.type) {
            FieldProperty.FieldPropertyType.IS_SELECTED -> {
                // The value is lowercased and then parsed strictly, so "TRUE" becomes true, while
                // "yes" or a missing value makes the call return false without changing anything.
                val strVal = property.value?.lowercase() ?: return false
                val boolValue = strVal.toBooleanStrictOrNull() ?: return false
                val propData = property.data ?: return false
                var fieldOptionName: String? = null

                if (propData.has("fieldOptionName") &&  !propData.isNull("fieldOptionName")) {
                    try {
                        fieldOptionName = propData.getString("fieldOptionName")
                    } catch (e: Exception) {
                        DebugLog.logError(propData, e.message)
                    }
                }

                return if (fieldOptionName != null) {
                    setOptionChecked(boolValue, fieldOptionName)
                } else {
                    false
                }
            }
            FieldProperty.FieldPropertyType.IS_ERROR_STATUS -> {
                // The view is flagged before the value is parsed, so it stays flagged even when
                // the method returns false below.
                this.setFlagged(true)
                val strVal = property.value?.lowercase() ?: return false
                val boolValue = strVal.toBooleanStrictOrNull() ?: return false
                val propData = property.data

                var fieldOptionName: String? = null

                if (propData != null && propData.has("fieldOptionName") &&  !propData.isNull("fieldOptionName")) {
                    try {
                        fieldOptionName = propData.getString("fieldOptionName")
                    } catch (e: Exception) {
                        DebugLog.logError(propData, e.message)
                    }
                }

                // No message is passed, so the error label is hidden even when boolValue is true.
                // Only the per-option flags and title color reflect the error.
                applyErrorStatus(boolValue, fieldOptionName)
                return true
            }
            FieldProperty.FieldPropertyType.CLEAR_INPUT -> {
                // Unchecking fires each button's change listener with false, which onOptionChecked
                // ignores.
                checkboxes.values.forEach {
                    if (it.isChecked) {
                        it.isChecked = false
                    }
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

    override fun getBottomMargin(): Int {
        // checkboxes without title don't require bottom margin
        if (field.options.size == 1) {
            val singleOption = field.options.first()
            if (singleOption.text.isBlank()) {
                return 0
            }
        }
        return resources.getDimensionPixelSize(Dimens.fieldBottomMargin)
    }

    override fun getFieldErrorMessage(): String? {
        return if (isAgreement) {
            // A String stored under validation_error_string in the field data takes precedence.
            // Otherwise the message is chosen by field name.
            if (!allOptionsValid()) { // agreement
                val error = AppUtils.getFieldDataValue(this.field, "validation_error_string")
                if (error is String) {
                    error
                } else {
                    when (this.field.name) {
                        "terms_of_service", "termsAndConditions" -> "Please confirm that you agree " +
                            "to the Terms and Conditions and Privacy Policy in order to continue.".localize()
                        "sharing_phi_disclosure" -> "Please confirm that you agree to Northwind Health's " +
                            "health information release policy in order to continue.".localize()
                        else -> "Please accept the required agreements in order to continue.".localize()
                    }
                }
            } else null
        } else {
            // non-optional fields need at least one checked option
            if (!this.field.params.contains("JalriRaOptionIsOptional") && !isEditable()) {
                "%s must have at least one selected item.".localize(fieldTitle)
            } else null
        }
    }

    /**
     * Returns one of four shapes. ReturnValueArray gives a list of the checked options' values,
     * and ReturnArray gives a list of their texts. IsAgreement, checked on the raw param even when
     * the field is optional, gives a map from the field name to an agreement_id and accepted map.
     * Otherwise it returns a per-option map.
     */
    override fun getFieldValue(): Any? {
        if (field.params?.contains("JalriRaOptionReturnValueArray") == true) {
            val selectedOptions = field.options.filter { option ->
                (option.view as? CheckBoxFieldButton)?.isChecked == true
            }
            return selectedOptions.map { it.value }
        } else if (field.params?.contains("JalriRaOptionReturnArray") == true) {
            val selectedOptions = field.options.filter { option ->
                (option.view as? CheckBoxFieldButton)?.isChecked == true
            }
            return selectedOptions.map { it.text }
        } else if (field.params?.contains("JalriRaOptionIsAgreement") == true) {
            val container = field.view
            if (container is CheckboxFieldGroupView) {
                // When there is no action data, this branch falls through to the per-option map
                // below.
                field.action?.data?.let { data ->
                    val valuesMap = hashMapOf<String, Any>(
                        "agreement_id" to data.optInt("agreement_id").toString(),
                        "accepted" to (container.checkbox?.isChecked ?: false)
                    )
                    return mapOf(field.name to valuesMap)
                }
            }
        }

        // For example, with option a checked and b unchecked and no full-bool flag, the result is
        // {a="Y", b="N"}. With the flag it is {a="YES", b="NO"}.
        val fieldValues = hashMapOf<String, String>()
        val fullBool = field.params?.contains("JalriRaOptionReturnFullBool") == true

        field.options.forEach { option ->
            val view = option.view
            val isChecked = view is CheckBoxFieldButton && view.isChecked
            val valString = if (isChecked)
                    if (fullBool) "YES" else "Y"
                else if (fullBool) "NO" else "N"
            fieldValues[option.name] = valString
        }
        return fieldValues
    }

    /**
     * Restores the title typography and lets each button redraw its own state.
     */
    override fun validate() {
        titleLabel?.applyTypography(TextStyles.mediumStyle)
        checkboxes.forEach { (_, checkbox) -> checkbox.refresh() }
    }

    /**
     * Clears the error flag on every option's button that has one, not just on the button passed
     * in. It is open so subclasses can change this.
     */
    open fun clearOptionErrors(checkBoxButton: CheckBoxFieldButton) {
        field.options
            .mapNotNull { it.view as? CheckBoxFieldButton }
            .filter { it.hasErrorStatus() }
            .forEach {
                it.setErrorStatus(false)
            }
    }

    /**
     * Acts only on the first option with a matching name that has a button. The state is written
     * only when it differs, so listeners don't fire for no change.
     */
    fun setOptionChecked(checked: Boolean, optionName: String): Boolean {
        for (option in field.options) {
            if (option.name == optionName) {
                val checkBoxButton = option.view as? CheckBoxFieldButton ?: continue
                if (checked && !checkBoxButton.isChecked) {
                    checkBoxButton.isChecked = true
                } else if (!checked && checkBoxButton.isChecked) {
                    checkBoxButton.isChecked = false
                }
                return true
            }
        }
        return false
    }

    override fun reset() {
    }

    /**
     * Field margins are applied again on attach, because create applies them before the view has a
     * parent window.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FormScreenBuilder.helper.applyFieldMargins(activity, field)
    }

    /**
     * Always applies the error to all options and uses the message stored by setErrorMessage.
     */
    override fun setErrorStatus(error: Boolean) {
        errorStatus = error
        applyErrorStatus(error, null, errorMessage)
    }

    override fun setErrorMessage(message: String?) {
        errorMessage = message
    }

    /**
     * Returns the inverse of the stored error flag as set through setErrorStatus, not a fresh
     * check of the options.
     */
    override fun isValid(): Boolean {
        return !errorStatus
    }

    /**
     * Accepts the per-option map from getFieldValue, where a string counts as checked only if it
     * equals "Y", or "YES" when the full-bool flag is set. A nested map is read through its
     * accepted entry. For example, without the flag, {a="YES"} leaves a unchecked. Keys that match
     * no option name are ignored by setOptionChecked.
     */
    override fun setFieldValue(value: Any) {
        if (value !is HashMap<*, *>) {
            return
        }

        val mapValue = value as HashMap<String, Any>
        for (key in mapValue.keys) {
            if (key is String) {
                val current = mapValue[key]
                val checked = if (current is String) {
                    val fullBool = field.params?.contains("JalriRaOptionReturnFullBool") == true
                    current == if (fullBool) "YES" else "Y"
                }  else if (current is HashMap<*, *>) {
                    current["accepted"] as? Boolean ?: false
                } else false
                setOptionChecked(checked, key)
            }
        }
    }

    /**
     * Mode passed to every created button. Subclasses override it to build a different kind of
     * button.
     */
    protected open val checkboxMode: CheckBoxFieldButton.CheckboxMode
        get() = CheckBoxFieldButton.CheckboxMode.MODE_CHECKBOX

    override fun getField(): FormField {
        return field
    }

    companion object Factory {
        var containerTag: String = "formCheckboxContainer"
            private set

        /**
         * Builds the group, hands it to the shared helper to insert at index i, applies margins,
         * and returns the helper's insertion result.
         */
        fun create(
            context: MainActivity, root: ViewGroup,
            field: FormField, i: Int,
            controllerActions: ScreenHost
        ): Boolean {
            val v = CheckboxFieldGroupView(context, field, controllerActions)
            val helper = FormScreenBuilder.helper
            val a1 = helper.addFieldToGroup(context, root, i, v, field)
            helper.applyFieldMargins(context, field)
            return a1
        }

        /**
         * Only hides a visible error label when a box becomes checked. Unchecking never shows the
         * label again.
         */
        private fun onOptionChecked(fieldView: CheckboxFieldGroupView, buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked && fieldView.errorLabel?.visibility == View.VISIBLE) {
                fieldView.setErrorLabelVisible(false)
            }
        }
    }

    /**
     * Reads the lazy sceneRoot, so the ancestor lookup happens on first use.
     */
    private val sceneRootForTransition: ViewGroup?
        get() {
            return this.sceneRoot
        }
}
