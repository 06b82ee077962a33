/*
 * Holds the title typographies: bold display, headline and title at sizes 36, 32 and 24, and two
 * subtitles at sizes 22 and 20.
 */
package app.ui.form

class TitleStyles private constructor() {
    companion object {
        @JvmField
        val instance = TitleStyles()
        @JvmField
        val displayBold = TextTypography(Font.EFFRA_BOLD, 36.0f, 40)
        @JvmField
        val headlineBold = TextTypography(Font.EFFRA_BOLD, 32.0f, 36)
        @JvmField
        val titleBold = TextTypography(Font.EFFRA_BOLD, 24.0f, 28)
        @JvmField
        val subtitleMedium = TextTypography(Font.EFFRA_MEDIUM, 22.0f, 24)
        @JvmField
        val subtitleRegular = TextTypography(Font.EFFRA_REGULAR, 20.0f, 24)
    }
}
