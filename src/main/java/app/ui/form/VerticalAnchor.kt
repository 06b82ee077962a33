/*
 * Vertical anchor positions, each keyed by its lowercase text value.
 */
package app.ui.form

enum class VerticalAnchor(val value: String) {
    ABOVE("above"),
    TOP("top"),
    CENTER("center"),
    BASELINE("baseline"),
    BOTTOM("bottom"),
    BELOW("below");

    companion object {
        /**
         * Create a VerticalAnchor state from a text value
         */
        @JvmStatic
        fun fromValue(value: String): VerticalAnchor? {
            // Case-sensitive exact match against the six values; anything else returns null.
            return VerticalAnchor.values().firstOrNull { it.value == value }
        }
    }
}
