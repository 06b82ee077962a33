/*
 * Three coroutine states; coroutineSuspended in this package returns COROUTINE_SUSPENDED.
 */
package coroutines

enum class CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
