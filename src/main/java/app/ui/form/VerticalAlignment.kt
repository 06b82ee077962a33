package app.ui.form

enum class VerticalAlignment(val value: String) {
    TOP("top"),
    CENTER("center"),
    BOTTOM("bottom");

    companion object {
        /**
         * Create a VerticalAlignment state from a text value
         */
        @JvmStatic
        fun fromValue(value: String): VerticalAlignment? {
            // Exact, case-sensitive match; unknown values give null, so callers decide the
            // fallback.
            return VerticalAlignment.values().firstOrNull { it.value == value }
        }

    }
}
