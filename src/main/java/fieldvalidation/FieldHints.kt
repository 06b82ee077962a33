/*
 * Derives the hint strings shown around a form text field and toggles password masking.
 * getHelperText and getPlaceholder each read the field's params and fall through an ordered series
 * of checks, returning the first match or null. showPassword and hidePassword mirror each other.
 * Each swaps the EditText's transformation method, the toggle icon and the toggle's spoken
 * description, while keeping the user's selection in place.
 */
package fieldvalidation

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField
import app.ui.util.localize
import app.ui.util.localizeOrEmpty
import app.util.StringUtils
import org.json.JSONObject
import app.res.ColorRes
import app.res.DrawableIds
import app.ui.FormFieldUtils

object FieldHints {

    /**
     * Priority runs in this order: a non-empty "helperText" in the field data, then the
     * date-of-birth formats, then the domestic phone mask, then month or year, and otherwise null.
     * A field flagged as both month and year gets "MM" because month is checked first.
     */
    fun getHelperText(jalriRa: FormField, context: Context): String? {
        val helperTextColor = if (SdkTracker.loadDimensionPx()) Color.TRANSPARENT else ContextCompat.getColor(context, ColorRes.hintDigitColor)
        val fieldData: JSONObject? = FormFieldUtils.getFieldData(jalriRa)
        val helper = fieldData?.optString("helperText")
        if (!helper.isNullOrEmpty()) return helper

        if (jalriRa.params?.contains("JalriRaOptionDateOfBirth") == true) {
            return if (jalriRa.params?.contains("JalriRaOptionInternationalFormat") == true) {
                localize("DD / MM / YYYY")
            } else {
                localize("MM / DD / YYYY")
            }
        }

        // Only the domestic phone format gets a mask here. A phone field that also has
        // JalriRaOptionPhoneInternationalFormat falls through and gets null, unless it is also a
        // month or year field.
        if (jalriRa.params?.contains("JalriRaOptionPhoneNumber") == true &&
            jalriRa.params?.contains("JalriRaOptionPhoneInternationalFormat") != true
        ) {
            return SpannableStringBuilder("(000) 000-0000").apply {
                setSpan(ForegroundColorSpan(helperTextColor), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(helperTextColor), 6, 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(helperTextColor), 10, 14, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }.toString()
        }

        return when {
            jalriRa.params?.contains("JalriRaOptionMonth") == true -> localize("MM")
            jalriRa.params?.contains("JalriRaOptionYear") == true -> localize("YYYY")
            else -> null
        }
    }

    fun getPlaceholder(field: FormField): String? {
        val placeholder = field.placeholder
        // A placeholder made only of spaces fails this check. Because it is not empty, the two
        // fallbacks below also skip it, so getPlaceholder returns null for such a field.
        if (placeholder != null && !StringUtils.isBlank(placeholder)) {
            return field.placeholder
        }
        if (field.params?.contains("JalriRaOptionCreditCardExpDate") == true &&
            field.placeholder.isNullOrEmpty()
        ) {
            return "MM/YY"
        }
        if (field.params?.contains("JalriRaOptionPhoneNumber") == true &&
            field.placeholder.isNullOrEmpty()
        ) {
            return "(         )           -            "
        }
        return null
    }

    fun showPassword(textInputView: EditText, closeButton: ImageView) {
        // The selection is read before the transformation method changes and reapplied afterwards,
        // since swapping the method can move the cursor; hidePassword does the same.
        val selection = textInputView.selectionStart
        val end = textInputView.selectionEnd
        val s1 = localizeOrEmpty("Hide/Show password.")
        textInputView.transformationMethod = null
        val s2 = localizeOrEmpty(" Text currently visible.")
        closeButton.setImageResource(DrawableIds.passwordVisibleIcon)
        textInputView.setSelection(selection, end)
        // The description joins three localized pieces, with one extra space before the activation
        // hint. hidePassword flips the action wording to "Show/Hide" and reports the text as
        // hidden.
        closeButton.contentDescription = s1 + s2 + " " + localizeOrEmpty("Double tap to activate.")
    }

    fun hidePassword(textInputView: EditText, closeButton: ImageView) {
        val selection = textInputView.selectionStart
        val end = textInputView.selectionEnd
        val s1 = localizeOrEmpty("Show/Hide password.")
        textInputView.transformationMethod = PasswordTransformationMethod()
        val s2 = localizeOrEmpty(" Text currently hidden.")
        closeButton.setImageResource(DrawableIds.passwordHiddenIcon)
        textInputView.setSelection(selection, end)
        closeButton.contentDescription = s1 + s2 + " " + localizeOrEmpty("Double tap to activate.")
    }
}
