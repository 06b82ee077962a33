/*
 * Status of a request: idle, running, or one of three end states.
 */
package app.flow

enum class RequestState {
    IDLE,
    RUNNING,
    FINISHED,
    ABORTED,
    FAILED,
}
