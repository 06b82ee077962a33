/*
 * Holds shared Typography instances built from one text size and line height; @JvmField exposes
 * each as a plain static field to Java callers.
 */
package app.ui.form

object TextStyles {
    private const val TEXT_SIZE = 18f
    private const val LINE_HEIGHT = 20

    @JvmField
    val regularStyle = Typography(Font.EFFRA_REGULAR, TEXT_SIZE, LINE_HEIGHT)

    @JvmField
    val mediumStyle = Typography(Font.EFFRA_MEDIUM, TEXT_SIZE, LINE_HEIGHT)

    @JvmField
    val secondaryMediumStyle = Typography(Font.EFFRA_MEDIUM, TEXT_SIZE, LINE_HEIGHT)
}
