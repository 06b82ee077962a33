package app.rtc.wiring

import connector2.Connector

/**
 * Returns a failure result for the `Connecting` state.
 */
fun <T> connectingResult(connector: Connector): Result<T> =
    Result.failure(Connector.ConnectorAbortedException())

/**
 * Returns a failure result for the `Disconnected` state.
 */
fun <T> disconnectedResult(connector: Connector): Result<T> =
    Result.failure(Connector.ConnectorFailedException())

/**
 * Returns a failure result for the `Error` state.
 */
fun <T> errorResult(connector: Connector): Result<T> =
    Result.failure(Connector.ConnectorFinishedException())

/**
 * Returns a failure result for the `Timeout` state.
 */
fun <T> timeoutResult(connector: Connector): Result<T> =
    Result.failure(Connector.ConnectorAlreadyRunningException())
