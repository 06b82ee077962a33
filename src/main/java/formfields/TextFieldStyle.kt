/*
 * Computes text-specific values on top of FieldStyle for a possibly null FormField: rendered text,
 * alignment, bold and capitalization flags, link presence, line limits and a header flag. They are
 * property initializers evaluated in declaration order after FieldStyle's init. With a null field,
 * text and maxLines are null, every flag is false and alignment falls back to LEFT.
 */
package formfields

import android.content.Context
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.data.FormField
import app.ui.FormFieldUtils
import app.ui.SdkUtils
import app.ui.form.Alignment

class TextFieldStyle(
    context: Context,
    private val jalriRa: FormField?
) : FieldStyle(context, jalriRa) {

    /**
     * Uses the same precedence as LabelFieldStyle: markdown first, then HTML, then the raw title.
     */
    val text: CharSequence? = jalriRa?.let { field ->
        when {
            field.params
                ?.contains("JalriRaOptionMarkdown") == true ->
                SdkUtils.renderMarkdown(
                    context,
                    null,
                    field.title,
                    field.params
                )

            field.params
                ?.contains("JalriRaOptionHTML") == true ->
                HtmlCompat.fromHtml(
                    field.title,
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                )

            else -> field.title
        }
    }

    /**
     * Declared after text so it runs after jalriRa is set; the layout alignment overrides the
     * center option, and LEFT is the default.
     */
    val textAlign = resolveTextAlign()

    /**
     * The only var here, so bold can be changed after construction; the other flags are fixed.
     */
    var bold: Boolean =
        jalriRa?.params?.contains("JalriRaOptionBold") == true

    val capitalize: Boolean =
        jalriRa?.params?.contains("JalriRaOptionCapitalizeCharacters") == true

    val hasLinks: Boolean =
        jalriRa?.links?.isNotEmpty() == true

    val maxLines: Int? =
        jalriRa?.let {
            FormFieldUtils.getNumberOfLines(it)
        }

    /**
     * Needs both the option and a line count; with the option set but getNumberOfLines returning
     * null, limitLines is false.
     */
    val limitLines: Boolean =
        jalriRa?.params?.contains("JalriRaOptionNumberOfLines") == true
                && maxLines != null

    /**
     * True when either header font option is present, the same two options that FormFieldView
     * checks when applying the header font.
     */
    val header: Boolean = jalriRa
        ?.params
        ?.let { params ->
            arrayOf(
                "JalriRaOptionFontHeader",
                "JalriRaOptionFontMediumHeader"
            ).any(params::contains)
        } == true

    /**
     * A non-null layout.textAlign is used as is; for example, a null layout alignment plus the
     * center option gives CENTER, and neither gives LEFT.
     */
    private fun resolveTextAlign(): Alignment =
        jalriRa
            ?.layout
            ?.textAlign
            ?: when {
                jalriRa?.params
                    ?.contains("JalriRaOptionTextAlignCenter") == true ->
                    Alignment.CENTER

                else -> Alignment.LEFT
            }
}
