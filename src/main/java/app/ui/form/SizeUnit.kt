package app.ui.form

/**
 * The units a Size2 can hold: a fixed number, a percent, the parent or the content.
 */
enum class SizeUnit {
    DP, PERCENT, PARENT, CONTENT
}
