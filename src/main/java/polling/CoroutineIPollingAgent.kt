/*
 * Turns repeated calls of a suspending action into a Flow and stops polling when either timeout
 * passes. poll() first cancels any earlier run through abort(). Each collection then stores its
 * coroutine context in pollContext, so a later abort() can cancel it. Each loop iteration checks
 * the shutdown state and both timeouts before waiting pollDelay and emitting one action result.
 */
package polling

import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import logging3.Logger

class CoroutineIPollingAgent<T>(
    private val action: suspend () -> T,
    private val isShuttingDown: suspend () -> Boolean,
    private val onShutdownAction: suspend () -> Unit,
    private val onShutdownActionDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val logger: Logger,
) : PollingAgent<T> {

    // Context of the running poll flow; cancelled by abort()
    private var pollContext: CoroutineContext? = null

    override fun abort() {
        logger.debug("CoroutineIPollingAgent: abort() called")
        pollContext?.cancel()
    }

    fun poll(
        pollDelay: Long,
        shuttingDownTimeout: Long,
        globalTimeout: Long
    ): Flow<T> {
        logger.debug("CoroutineIPollingAgent: poll() called with: delay = $pollDelay, shuttingDownTimeout = $shuttingDownTimeout, globalTimeout = $globalTimeout")

        abort()

        return flow {
            pollContext = coroutineContext
            val startTime = System.currentTimeMillis()
            var shutdownStart: Long? = null

            while (coroutineContext.isActive) {
                logger.debug("CoroutineIPollingAgent: poll(): polling...")

                // shutdownStart records when shutdown was first seen and resets once it clears, so
                // only continuous shutdown time counts; isShuttingDown() may be called twice per
                // iteration.
                if (isShuttingDown() && shutdownStart == null) {
                    shutdownStart = System.currentTimeMillis()
                } else if (!isShuttingDown()) {
                    shutdownStart = null
                }
                // Example: with shuttingDownTimeout = 5000 and shutdown first seen at t = 10000,
                // the first check after t = 15000 counts as timed out.
                val isQuiescenceTimedOut = shutdownStart != null && (System.currentTimeMillis() - shutdownStart > shuttingDownTimeout)
                val isGlobalTimedOut = System.currentTimeMillis() - startTime > globalTimeout

                if (isQuiescenceTimedOut || isGlobalTimedOut) {
                    if (isQuiescenceTimedOut) {
                        withContext(onShutdownActionDispatcher) { onShutdownAction() }
                    }
                    // abort() cancels the collecting context, so continue lets the isActive check
                    // end the loop without another emit.
                    abort()
                    continue
                }

                delay(pollDelay)
                val result = action()
                emit(result)
            }
        }
    }
}
