/*
 * Adds the label-specific values to FieldStyle, computed once in init: display text, icon presence
 * and side, footer flag, and whether the row is clickable. Text is rendered as markdown when that
 * option is set, otherwise as compact HTML, otherwise the plain title, so markdown wins when both
 * options are present. FormFieldView reads these values while building and focusing its label and
 * icon.
 */
package formfields

import android.content.Context
import androidx.core.text.HtmlCompat
import com.gardafen.members.sdk.data.FormField
import app.ui.FormFieldUtils
import app.ui.SdkUtils

class LabelFieldStyle(
    context: Context,
    jalriRa: FormField
) : FieldStyle(context, jalriRa) {

    val text: CharSequence
    val hasIcon: Boolean
    val iconSide: FormFieldView.IconSide?
    val footer: Boolean
    val clickable: Boolean

    init {

        val markdown =
            jalriRa.params
                ?.contains("JalriRaOptionMarkdown") == true

        val html =
            jalriRa.params
                ?.contains("JalriRaOptionHTML") == true

        text = when {
            markdown -> SdkUtils.renderMarkdown(
                context,
                null,
                jalriRa.title,
                jalriRa.params
            )

            html -> HtmlCompat.fromHtml(
                jalriRa.title,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )

            else -> jalriRa.title
        }

        // An empty image string means no icon, which also forces iconSide to null below.
        hasIcon = jalriRa.image.isNotEmpty()

        val iconLeft = jalriRa.params
            ?.contains("JalriRaOptionIconLeft") == true

        iconSide = when {
            !hasIcon -> null
            iconLeft -> FormFieldView.IconSide.LEFT
            else -> FormFieldView.IconSide.RIGHT
        }

        footer = jalriRa.isFooter

        // An action without a type falls through to the link check
        clickable = when {
            (jalriRa.action != null || jalriRa.clickActionListener != null) &&
                    !jalriRa.action?.type.isNullOrEmpty() -> true

            jalriRa.title != null &&
                    jalriRa.links?.isNotEmpty() == true ->
                jalriRa.links.any { link ->
                    link.url != "http://bold" &&
                            FormFieldUtils.titleContainsLink(jalriRa, link)
                }

            else -> false
        }
    }
}
