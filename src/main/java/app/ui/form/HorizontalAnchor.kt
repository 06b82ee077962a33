/*
 * Horizontal anchor positions, each matched to its lowercase text value.
 */
package app.ui.form

enum class HorizontalAnchor(val value: String) {
    LEFTWARD("leftward"),
    LEFT("left"),
    CENTER("center"),
    RIGHT("right"),
    RIGHTWARD("rightward");

    companion object {
        /**
         * Create a HorizontalAnchor state from a text value
         */
        @JvmStatic
        fun fromValue(value: String): HorizontalAnchor? {
            // Exact, case-sensitive match over all entries; any unknown text returns null.
            return HorizontalAnchor.values().firstOrNull { it.value == value }
        }
    }
}
