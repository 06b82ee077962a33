/*
 * Resolves a FormField's shared presentation settings once, at construction, into properties: text
 * and background colors resolved through PulseColors, corner radius, layout, inner padding, and
 * three flags read from the field's params. A null field leaves the nullable properties null, the
 * flags false and the text color at its fallback. Subclass initializers run after this init, so
 * they can read these values.
 */
package formfields

import android.content.Context
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.data.Layout2
import com.gardafen.members.sdk.views.Padding
import app.ui.PulseColors

abstract class FieldStyle(
    context: Context,
    field: FormField?
) {

    val backgroundColor: Int?
    val cornerRadius: Float?
    val layout: Layout2?
    val innerPadding: Padding?
    var textColor: Int
    val singleLine: Boolean
    val sameLine: Boolean
    val right: Boolean

    init {

        // Falls back to #181919 when no usable text color is set
        textColor = field?.textColor
            ?.takeIf { it.isNotBlank() }
            ?.let { PulseColors.resolveColor(context, it) }
            ?: 0xFF181919.toInt()

        backgroundColor = field
            ?.layout
            ?.backgroundColor
            ?.takeIf { it.isNotBlank() }
            ?.let { PulseColors.resolveColor(context, it) }

        cornerRadius = field
            ?.layout
            ?.cornerRadius

        layout = field?.layout
        innerPadding = field?.layout?.innerPadding

        // Each flag is true only when params exists and contains the option; a null field or null
        // params gives false through the == true comparison.
        singleLine = field
            ?.params
            ?.contains("JalriRaOptionSingleLine") == true

        sameLine = field
            ?.params
            ?.contains("JalriRaOptionSameLine") == true

        right = field
            ?.params
            ?.contains("JalriRaOptionRight") == true
    }
}
