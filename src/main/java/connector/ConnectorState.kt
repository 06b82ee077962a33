/*
 * Lifecycle of SessionConnector; only IDLE lets start launch a connection.
 */
package connector

internal enum class ConnectorState {
    IDLE,
    RUNNING,
    FINISHED,
    ABORTED,
    FAILED,
}
