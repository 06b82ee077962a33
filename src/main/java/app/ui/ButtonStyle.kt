/*
 * Enum of the style categories that pick a button's state colors.
 */
package app.ui

enum class ButtonStyle {
    PRIMARY, SECONDARY, OTHER
}
