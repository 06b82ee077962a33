/*
 * Holds fixed body and caption typographies as static fields: body at size 18 with line height 24,
 * caption at 15 with line height 20, in regular, bold or medium fonts.
 */
package app.ui.form

class BodyStyles private constructor() {
    companion object {
        @JvmField
        val instance = BodyStyles()
        @JvmField
        val bodyRegular = TextTypography(Font.EFFRA_REGULAR, 18.0f, 24)
        @JvmField
        val bodyBold = TextTypography(Font.EFFRA_BOLD, 18.0f, 24)
        @JvmField
        val bodyMedium = TextTypography(Font.EFFRA_MEDIUM, 18.0f, 24)
        @JvmField
        val captionRegular = TextTypography(Font.EFFRA_REGULAR, 15.0f, 20)
        @JvmField
        val captionMedium = TextTypography(Font.EFFRA_MEDIUM, 15.0f, 20)
    }
}
