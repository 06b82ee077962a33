/*
 * Contract for a heartbeat whose start reports success or failure as a Result.
 */
package app.signaling

interface HeartbeatSource {
    suspend fun start(): Result<Unit>
    fun stop()
}
