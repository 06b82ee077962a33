package app.ui.form

import app.display.DensityUtils
import com.gardafen.members.sdk.data.FontStyle

/**
 * Builds a FontStyle from the typeface and the size converted by spToPx; line height is ignored.
 */
fun TextTypography.toTextStyle(): FontStyle = FontStyle(
    font.typeface,
    DensityUtils.spToPx(textSize)
)
