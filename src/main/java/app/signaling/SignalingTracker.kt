/*
 * Contract for a tracker that starts, stops and reports messages or errors through callbacks.
 */
package app.signaling

interface SignalingTracker {
    suspend fun start()
    fun stop()
    fun setOnMessage(onMessage: (ProviderState, String) -> Unit)
    fun setOnError(onError: (Exception) -> Unit)
}
