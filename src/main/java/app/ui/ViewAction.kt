/*
 * Two view actions, each carrying a lowercase string key.
 */
package app.ui

enum class ViewAction(val key: String) {
    DISPLAY("display"),
    DISMISS("dismiss")
}
