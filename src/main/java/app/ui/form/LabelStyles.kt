/*
 * Holds label typographies, all at size 18 with line height 20.
 */
package app.ui.form

class LabelStyles private constructor() {
    companion object {
        @JvmField
        val instance = LabelStyles()
        @JvmField
        val labelBold = TextTypography(Font.EFFRA_BOLD, 18.0f, 20)
        @JvmField
        val labelMedium = TextTypography(Font.EFFRA_MEDIUM, 18.0f, 20)
        /**
         * Has the same values as labelMedium, so as a data class the two compare equal.
         */
        @JvmField
        val labelMediumAlt = TextTypography(Font.EFFRA_MEDIUM, 18.0f, 20)
    }
}
