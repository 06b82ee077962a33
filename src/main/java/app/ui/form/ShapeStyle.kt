/*
 * Named shape styles for drawn decorations, each tied to a hyphenated text value.
 */
package app.ui.form

enum class ShapeStyle(val value: String) {
    DIALOG_STICKERSHEET("dialog-stickersheet"),
    DIALOG_BASE_V1("dialog-base-v1"),
    DASHED_BORDER("dashed-border"),
    DASHED_LINE_VERTICAL("dashed-line-vertical"),
    DASHED_LINE_HORIZONTAL("dashed-line-horizontal"),
    DROP_SHADOW("drop-shadow");

    companion object {
        @JvmStatic
        fun fromValue(value: String): ShapeStyle? {
            // Case-sensitive exact match; text outside the six values gives null.
            return ShapeStyle.values().firstOrNull { it.value == value }
        }
    }
}
