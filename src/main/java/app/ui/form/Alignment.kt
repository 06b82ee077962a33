/*
 * Maps the alignment names left, center and right to constants, and unknown names to null.
 */
package app.ui.form

enum class Alignment(val value: String) {
    LEFT("left"),
    CENTER("center"),
    RIGHT("right");

    companion object {
        @JvmStatic
        fun fromValue(value: String): Alignment? = values().firstOrNull { it.value == value }
    }
}
