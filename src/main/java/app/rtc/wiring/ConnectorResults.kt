package app.rtc.wiring

import connector2.Connector

/**
 * Returns a failure result for the `Connecting` state.
 */
fun <T> Connector.connectingResult(): Result<T> =
    Result.failure(Connector.Connecting())

/**
 * Returns a failure result for the `Disconnected` state.
 */
fun <T> Connector.disconnectedResult(): Result<T> =
    Result.failure(Connector.Disconnected())

/**
 * Returns a failure result for the `Error` state.
 */
fun <T> Connector.errorResult(): Result<T> =
    Result.failure(Connector.Error())

/**
 * Returns a failure result for the `Timeout` state.
 */
fun <T> Connector.timeoutResult(): Result<T> =
    Result.failure(Connector.Timeout())
