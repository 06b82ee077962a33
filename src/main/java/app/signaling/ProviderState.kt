/*
 * Four named constants, REMOTE, DONE, SURVEY and WAIT, with no behavior.
 */
package app.signaling

enum class ProviderState {
    REMOTE, DONE, SURVEY, WAIT
}
