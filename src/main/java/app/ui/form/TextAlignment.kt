package app.ui.form

enum class TextAlignment(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        /**
         * Create a TextAlignment state from a text value
         */
        @JvmStatic
        fun fromValue(value: String): TextAlignment? {
            // Exact, case-sensitive match on the wire value; an unknown value gives null rather
            // than a default.
            return TextAlignment.values().firstOrNull { it.value == value }
        }

    }
}
