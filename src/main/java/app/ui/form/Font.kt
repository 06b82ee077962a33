/*
 * Names the font styles, maps each to a typeface held by SdkTracker, and parses names back.
 */
package app.ui.form

import android.graphics.Typeface
import com.gardafen.members.sdk.SdkTracker
import com.gardafen.members.sdk.data.FormField

enum class Font(val value: String) {
    EFFRA_LIGHT("effra-light"),
    EFFRA_LIGHT_ITALIC("effra-light-italic"),
    EFFRA_REGULAR("effra-regular"),
    EFFRA_REGULAR_ITALIC("effra-regular-italic"),
    EFFRA_MEDIUM("effra-medium"),
    EFFRA_MEDIUM_ITALIC("effra-medium-italic"),
    EFFRA_BOLD("effra-bold"),
    EFFRA_BOLD_ITALIC("effra-bold-italic");

    val typeface: Typeface
        get() = when (this) {
            EFFRA_LIGHT -> SdkTracker.fontLight
            EFFRA_LIGHT_ITALIC -> SdkTracker.fontLightItalic
            EFFRA_REGULAR -> SdkTracker.fontRegular
            EFFRA_REGULAR_ITALIC -> SdkTracker.fontItalic
            EFFRA_MEDIUM -> SdkTracker.fontMedium
            EFFRA_MEDIUM_ITALIC -> SdkTracker.fontMediumItalic
            EFFRA_BOLD -> SdkTracker.fontBold
            EFFRA_BOLD_ITALIC -> SdkTracker.fontBoldItalic
        }

    companion object {
        /**
         * Matches the exact name string, so an unknown name or one in a different case gives null.
         */
        @JvmStatic
        fun fromValue(value: String): Font? = values().firstOrNull { it.value == value }

        /**
         * True only when the field is non-null and its layout has both a font size and a font; a
         * null field gives false.
         */
        val FormField?.hasFontStyle: Boolean
            get() = this?.layout?.fontSize != null && this?.layout?.font != null
    }
}
