/*
 * Exposes CoroutineState.COROUTINE_SUSPENDED as a top-level marker typed Any.
 */
package coroutines

public inline val coroutineSuspended: Any
    get() = CoroutineState.COROUTINE_SUSPENDED
