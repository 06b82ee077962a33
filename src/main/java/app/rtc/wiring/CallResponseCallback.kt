package app.rtc.wiring

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * A callback that handles the response from a network call.
 *
 * @property continuation The [CancellableContinuation] to resume with the [Response] or an exception.
 */
class CallResponseCallback(
    private val call: Call,
    private val continuation: CancellableContinuation<Response>
) : Callback, Function1<Throwable?, Unit> {

    /**
     * Called when the network call is successful.
     *
     * @param call The executed [Call] object.
     * @param response The [Response] received from the server.
     */
    override fun onResponse(call: Call, response: Response) {
        // The response is handed over open; the resumed coroutine owns it and must close its body.
        continuation.resume(response)
    }

    /**
     * Called when the network call fails.
     *
     * @param call The executed [Call] object.
     * @param e The [IOException] that occurred during the call.
     */
    override fun onFailure(call: Call, e: IOException) {
        // A cancelled call also reports failure here, but by then the coroutine is already
        // cancelled, so resuming again would be wrong.
        if (!call.isCanceled()) {
            continuation.resumeWithException(e)
        }
    }

    /**
     * Cancels the call when the waiting coroutine is cancelled.
     */
    override fun invoke(cause: Throwable?) {
        // Cancellation is best effort; any exception from cancel is swallowed so the cancellation
        // handler never throws.
        try {
            call.cancel()
        } catch (ex: Throwable) {
            // ignore
        }
    }
}
