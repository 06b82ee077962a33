/*
 * Checks the current screen's form fields and returns the ones in error, setting each checked
 * view's error message and status along the way. getInvalidFields flattens every field layer
 * through collectFields and keeps one field per group name. It then drops views that cannot
 * display errors and runs per-name checks for card expiry and passwords. The check helpers read
 * other field views through the provider's fieldViews and screen, so they see the values present
 * at the time of the call.
 */
package app.screen

import android.view.View
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.FormFieldView as FormTextFieldContainer
import json.JsonDeserializer
import json.JsonDeserializerRegistry
import org.json.JSONObject
import app.util.DebugLog
import app.ui.ErrorDisplayable as IErrorHandler
import app.ui.ValidatableField
import app.ui.collectFields
import app.ui.getFieldDataValue
import app.action.parseIntOrZero
import app.ui.util.isFlagged
import app.ui.util.localize
import java.util.Calendar

/**
 * Validates the form fields of the current screen and collects the ones in error.
 *
 * Contains all validator methods (checkCardExpiry, checkExpirationYear,
 * checkPasswordConfirmation, checkPasswordUsername) and the main
 * [getInvalidFields] collection logic.
 */
class FormValidator(private val provider: VcDataProvider) {

  /**
   * These are getters, so each access goes back to the provider and the validator always uses the
   * provider's current screen, views and api object.
   */
  private val fieldViews get() = provider.fieldViews
  private val screenData get() = provider.screen
  private val api get() = provider.apiHandler

  fun getInvalidFields(): List<FormField> {
    val result = ArrayList<FormField>()

    // Keyed by group name, or by field name for ungrouped fields. Insertion order is kept, so
    // results follow the order in which each key first appeared in the flattened list.
    val uniqueGroupNameFields = LinkedHashMap<String, FormField>()
    val listFields = ArrayList<FormField>()

    // Compile flattened list of fields for all layers
    screenData.fields.forEach { listFields.addAll(it.collectFields()) }

    // Gather grouped errors. only show top most group error.
    listFields.forEach { field ->
      val view = field.view
      val value = field.getFieldDataValue("groupName")
      // A JSON group name is read through the registered String deserializer; a missing one is logged
      val fieldDataValue: String? = if (value is JSONObject) {
        // A missing String deserializer throws inside runCatching, is logged, and yields null, so
        // the field is then treated as having no group.
        runCatching {
          JsonDeserializerRegistry.jsonDeserializableMap[String::class]
            ?: throw IllegalStateException(
              "No [" + JsonDeserializer::class.simpleName + "] found for class " + String::class +
                ". It should be added manually to " + JsonDeserializerRegistry::class.qualifiedName +
                ".jsonDeserializableMap"
            )
        }.onFailure { DebugLog.logError(JsonDeserializerRegistry, it.message) }
          .getOrNull()
          ?.fromJsonOrNull(value) as String?
      } else if (value is String) value else null
      if (!fieldDataValue.isNullOrEmpty()) {
        val groupedField = uniqueGroupNameFields[fieldDataValue]
        // && binds tighter than ||. The first field of a group is stored, and a later one replaces
        // it only when the stored view is an invalid error displayable and the new view is valid.
        // Example: A (invalid) then B (valid) in group g leaves B as g's entry.
        if (groupedField == null || groupedField.view is IErrorHandler && !(groupedField.view as IErrorHandler).isValid() && view is IErrorHandler && view.isValid()) {
          uniqueGroupNameFields[fieldDataValue] = field
        }
      } else {
        // Always add fields that don't have a group name
        uniqueGroupNameFields[field.name] = field
      }
    }

    val fieldsWithErrors = LinkedHashMap<String, FormField>()

    // Only views that implement the error-display interface go on to validation; every other entry
    // is dropped here.
    uniqueGroupNameFields.forEach { (k, v) ->
      if (v.view is IErrorHandler) {
        fieldsWithErrors[k] = v
      }
    }

    fieldsWithErrors.forEach { (_, formField) ->
      val displayable = formField.view as IErrorHandler

      // Flagged views are added to the result when invalid, and are not given an error status here.
      if (formField.view.isFlagged()) {
        if (!displayable.isValid()) {
          result.add(formField)
        }
      } else {
        // return@forEach moves on to the next entry, so a non-flagged displayable that is not a
        // ValidatableField is neither checked nor added to the result.
        if (displayable !is ValidatableField) return@forEach

        // Each month field is checked against the year view that has the same prefix. Any unlisted
        // name gets no custom check, which leaves errorMessage null.
        var errorMessage = when (formField.name) {
          "cc_info.exp_year" -> checkExpirationYear(formField)
          "cc_info.exp_month" -> checkCardExpiry(formField, fieldViews["cc_info.exp_year"])
          "exp_year" -> checkExpirationYear(formField)
          "exp_month" -> checkCardExpiry(formField, fieldViews["exp_year"])
          "billing.exp_year" -> checkExpirationYear(formField)
          "billing.exp_month" -> checkCardExpiry(formField, fieldViews["billing.exp_year"])
          "password_confirmation" -> checkPasswordConfirmation(formField)
          "password" -> checkPasswordUsername(formField)
          else -> null
        }

        // If the view is not editable (and custom validation passes), use the fieldErrorMessage instead of the default
        if (!displayable.isEditable() && errorMessage.isNullOrEmpty()) {
          errorMessage = displayable.getFieldErrorMessage()
        }

        // Editable fields that pass custom validation have their error cleared
        if (displayable.isEditable() && errorMessage.isNullOrEmpty()) {
          displayable.setErrorStatus(false)
        } else {
          // Reached by every non-editable field and by editable fields with a custom error. For a
          // non-editable field without a custom error, the message comes from its
          // getFieldErrorMessage.
          displayable.setErrorMessage(errorMessage)
          displayable.setErrorStatus(true)
          result.add(formField)
        }
      }
    }

    return result
  }

  /**
   * Returns null unless both the month view and the year view are FormTextFieldContainers. Months
   * are compared only when the year equals the current year; other years are left to
   * checkExpirationYear. Example: if the current month is 5, month 3 fails and month 5 passes.
   */
  private fun checkCardExpiry(field: FormField, dependent: View?): String? {
    val expFormView = field.view as? FormTextFieldContainer ?: return null
    val expYearFormView = dependent as? FormTextFieldContainer ?: return null

    val cal = Calendar.getInstance()
    // Calendar.MONTH counts from 0, so 1 is added to match month values 1 to 12.
    val thisMonth = cal.get(Calendar.MONTH) + 1
    val thisYear = cal.get(Calendar.YEAR)
    val selectedMonth = parseIntOrZero(expFormView.fieldValue)
    val selectedYear = parseIntOrZero(expYearFormView.fieldValue)

    if (selectedYear == thisYear && selectedMonth < thisMonth) {
      return localize("Your credit card is expired.")
    }
    return null
  }

  private fun checkExpirationYear(field: FormField): String? {
    val formView = field.view as? FormTextFieldContainer ?: return null

    val thisYear = Calendar.getInstance().get(Calendar.YEAR)
    val selectedYear = parseIntOrZero(formView.fieldValue)

    // The accepted range is the current year through ten years ahead, inclusive. For example,
    // current+10 passes, current+11 gets the invalid-year message, and any earlier year counts as
    // expired.
    return when {
      selectedYear < thisYear -> localize("Your credit card is expired.")
      selectedYear > thisYear + 10 -> localize("Expiration year is invalid.")
      else -> null
    }
  }

  private fun checkPasswordConfirmation(field: FormField): String? {
    // The password view is looked up by name in the screen's field tree. If it is absent, pwValue
    // is null and any non-null confirmation text counts as a mismatch.
    val pwField = FormField.getFieldByName(screenData.fields, "password")?.view as? FormTextFieldContainer
    val pwValue = pwField?.text
    val pwConfValue = (field.view as? FormTextFieldContainer)?.text

    if (pwValue != pwConfValue) {
      return localize("Password Confirmation does not match Password.")
    }
    return null
  }

  private fun checkPasswordUsername(field: FormField): String? {
    // The username rule applies only on screens that also have a password_confirmation field.
    if (!fieldViews.containsKey("password_confirmation")) {
      return null
    }

    val pwValue = (field.view as? FormTextFieldContainer)?.text
    var usernameValue: CharSequence? = null

    // A username field on screen takes precedence over a username in the api params. If the param
    // is not a String, the cast throws; that exception is swallowed and usernameValue stays null.
    if (fieldViews.containsKey("username")) {
      usernameValue = (fieldViews["username"] as? FormTextFieldContainer)?.text
    } else if (api?.params?.containsKey("username") == true) {
      try {
        usernameValue = api?.params?.get("username") as String?
      } catch (e: Exception) { /* continue */
      }
    }

    // Both values must be non-empty. Example: username "sam" with password "sam123" gets the
    // message.
    return if (!pwValue.isNullOrEmpty() && !usernameValue.isNullOrEmpty()
      && pwValue.contains(usernameValue)) {
      localize("Password cannot contain the word your username")
    } else null
  }

  companion object

}
