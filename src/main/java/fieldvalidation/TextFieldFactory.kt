/*
 * Turns a FormField into the concrete field container view that the form hosts. createField picks
 * a view by checking the field's params and options in a fixed order, then copies any placeholder
 * from FieldHints onto the input. A country phone field is split into two derived FormFields: a
 * country-code dropdown and a plain number input. PhoneFieldView combines them with one shared
 * CountryDisplayFormatter and a libphonenumber formatter. Option lists reach dropdowns through
 * OptionsSource, either as raw option text or as labels built by the formatter.
 */
package fieldvalidation

import com.gardafen.members.sdk.MainActivity2
import com.gardafen.members.sdk.data.FieldOption
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView
import com.gardafen.members.sdk.views.OptionSourceList
import com.gardafen.members.sdk.views.OptionsSource
import com.gardafen.members.sdk.views.form.text.field.container.CreditCardTextField
import com.gardafen.members.sdk.views.form.text.field.container.DateFieldView
import com.gardafen.members.sdk.views.form.text.field.container.DateTimePickerField
import com.gardafen.members.sdk.views.form.text.field.container.DropDownField
import com.gardafen.members.sdk.views.form.text.field.container.DropDownField2
import com.gardafen.members.sdk.views.form.text.field.container.EditTextCallbacks
import com.gardafen.members.sdk.views.form.text.field.container.FallbackFieldView
import com.gardafen.members.sdk.views.form.text.field.container.FieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.PhoneFieldView
import com.gardafen.members.sdk.views.form.text.field.container.PickerTextField
import com.gardafen.members.sdk.views.form.text.field.container.TextAreaFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextFieldContainer
import com.gardafen.members.sdk.views.form.text.field.container.TextInputFieldView
import app.base.BaseScreen
import phone.input.CountryDisplayFormatter
import phone.input.PhoneNumberFormatter
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import app.ui.PulseComponentStyle

object TextFieldFactory {

    /**
     * Builds a free-text field that carries an already entered value. A null or empty title falls
     * back to "Please Describe", but a blank title such as " " is kept as given.
     */
    @JvmStatic
    fun createAdditionalValueField(value: String, title: String?): FormField {
        val field = FormField()
        field.name = "additionalValue"
        field.type = "formTextField"
        field.title = if (title == null || title.isEmpty()) "Please Describe" else title
        field.text = value
        return field
    }

    fun createField(
        field: FormField,
        mainAct: MainActivity2,
        host: FormFieldView,
        screen: BaseScreen?,
    ): FieldContainer {
        // The hint is applied to the finished container, so every branch of createFieldView gets
        // the same placeholder handling.
        return createFieldView(field, mainAct, host, screen)
            .also { container -> applyHint(container, field) }
    }

    private fun createFieldView(
        field: FormField,
        mainAct: MainActivity2,
        host: FormFieldView,
        screen: BaseScreen?,
    ): FieldContainer {
        // Order decides the view. A country phone field is caught first. Any other field with at
        // least one option becomes a dropdown, even if it also carries a picker, text area or
        // credit card param. Fields matching none of the params fall back to a plain text input.
        return when {
            field.params?.contains("JalriRaOptionCountryPhoneNumber") == true -> createCountryPhoneView(field, mainAct, host, screen)
            field.options.size > 0 -> newFieldView(field, mainAct, host, screen, defaultStyle(), field.options.toOptionSource())
            field.params?.contains("JalriRaOptionDatePicker") == true -> DateTimePickerField(field, mainAct, screen)
            field.params?.contains("JalriRaOptionCalendarPicker") == true -> DateFieldView(mainAct, host, screen, field)
            field.params?.contains("JalriRaOptionTimePicker") == true -> PickerTextField(mainAct, host, screen, field)
            field.params?.contains("JalriRaOptionAutocomplete") == true -> TextFieldContainer(mainAct, host, screen, field)
            field.params?.contains("JalriRaOptionTextArea") == true -> TextAreaFieldContainer(mainAct, screen, field, host)
            field.params?.contains("JalriRaOptionCreditCard") == true -> CreditCardTextField(mainAct, host, screen, field)
            else -> createPlainInputView(field, mainAct, host, screen)
        }
    }

    private fun createCountryPhoneView(
        field: FormField,
        mainAct: MainActivity2,
        host: FormFieldView,
        screen: BaseScreen?,
    ): FieldContainer {
        // The number input is built from a derived field that drops the original options and all
        // params except locked and view-only. The original options go to the country-code dropdown
        // instead.
        val fallbackView = createPlainInputView(buildPhoneTextField(field), mainAct, host, screen)
        // This single formatter instance is shared by the dropdown labels, the phone number
        // formatter and PhoneFieldView, so all three render countries the same way.
        val optionFormatter = CountryDisplayFormatter()
        val countryCodeField = buildCountryCodeField(field)
        val style = createStyle()
        val countryCodeView = newFieldView(countryCodeField, mainAct, host, screen, style, createOptionSource(field.options, optionFormatter))
        // PhoneNumberUtil.createInstance takes the activity as a Context to load libphonenumber's
        // metadata. A new instance is made for each country phone field.
        val phoneFormatHelper = PhoneNumberUtil.createInstance(mainAct)
        val phoneFormatter = PhoneNumberFormatter(optionFormatter, phoneFormatHelper)
        return PhoneFieldView(
            mainAct,
            field,
            host,
            phoneFormatter,
            optionFormatter,
            countryCodeView,
            fallbackView,
        )
    }

    private fun buildCountryCodeField(field: FormField): FormField {
        val list = ArrayList<String>()
        // Any of these three params locks the country picker, but the picker itself only ever
        // receives "JalriRaOptionLocked", so view-only and disabled-picker fields all behave as
        // locked there.
        val lockedPhoneField = (field.params?.contains("JalriRaOptionLocked") ?: false) ||
            (field.params?.contains("JalriRaOptionViewOnly") ?: false) ||
            (field.params?.contains("JalriRaOptionDisabledCountryPicker") ?: false)
        if (lockedPhoneField) list.add("JalriRaOptionLocked")
        return FormField().also {
            it.name = "PHONE_INPUT_COUNTRY_CODE_FIELD"
            it.type = "formTextField"
            it.options = field.options
            it.params = list
        }
    }

    private fun buildPhoneTextField(field: FormField): FormField {
        val list = ArrayList<String>()
        // Unlike the country code field, the number field keeps view-only separate from locked,
        // and "JalriRaOptionDisabledCountryPicker" does not lock the number input.
        if (field.params?.contains("JalriRaOptionLocked") ?: false) list.add("JalriRaOptionLocked")
        if (field.params?.contains("JalriRaOptionViewOnly") ?: false) list.add("JalriRaOptionViewOnly")
        return FormField().also {
            it.name = "PHONE_INPUT_TEXT_FIELD"
            it.type = "formTextField"
            it.params = list
        }
    }

    private fun List<FieldOption>.toOptionSource(): OptionsSource {
        // Plain dropdowns show each option's text unchanged. The country-code picker differs: it
        // formats its options through OptionLabelSource.
        val items = map { it.text }
        return OptionSourceList(items)
    }

    /**
     * Only containers implementing EditTextCallbacks take a hint, and a null placeholder leaves
     * the existing hint untouched. For a country phone field, only the outer PhoneFieldView is
     * checked here; its two child views never pass through this method.
     */
    private fun applyHint(container: FieldContainer, field: FormField) {
        if (container is EditTextCallbacks) {
            FieldHints.getPlaceholder(field)?.let { hint ->
                container.textInputView.hint = hint
            }
        }
    }

    private fun defaultStyle(): PulseComponentStyle = PulseComponentStyle.createDefault()

    private fun newFieldView(
        field: FormField,
        mainAct: MainActivity2,
        host: FormFieldView,
        screen: BaseScreen?,
        style: PulseComponentStyle,
        optionSource: OptionsSource,
    ): DropDownField = run {
        // DropDownField2 is returned as a DropDownField, so callers see only the base type
        // whatever style or option source they passed.
        DropDownField2(
            mainAct,
            host,
            screen,
            field,
            style,
            optionSource,
        )
    }

    private fun createStyle(): PulseComponentStyle {
        // Both background colors get the same value, so the country-code dropdown keeps one
        // background whether or not it is focused. All other style values stay at their defaults.
        return defaultStyle().copy(
            defaultBackgroundColor = -525831,
            focusedBackgroundColor = -525831,
        )
    }

    private fun createOptionSource(list: List<FieldOption>, formatter: CountryDisplayFormatter): OptionsSource {
        return OptionLabelSource(list, formatter)
    }

    private fun createPlainInputView(field: FormField, mainAct: MainActivity2, host: FormFieldView, screen: BaseScreen?): FallbackFieldView {
        return TextInputFieldView(mainAct, host, screen, field)
    }

    private class OptionLabelSource(
        private val options: List<FieldOption>,
        private val formatter: CountryDisplayFormatter,
    ) : OptionsSource {
        override fun getOptionText(index: Int): String {
            // An index outside the list, whether negative or too large, yields an empty label
            // rather than throwing.
            val option = options.getOrNull(index) ?: return ""
            return formatter.format(option)
        }
    }
}
