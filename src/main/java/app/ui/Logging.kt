@file:JvmName("Logging")

package app.ui

import app.util.DebugLog

/*
 * Kotlin forms of the debug log: as an extension, the receiver is the source that the message is
 * logged for; as a plain function, the source comes first.
 */

/** Logs an error that this object reports. */
fun Any.logError(msg: Any?) = DebugLog.logError(this, msg)

/** Logs an error that [source] reports. */
@JvmName("logErrorFor")
fun logError(source: Any, msg: Any?) = DebugLog.logError(source, msg)

/** Logs information that this object reports. */
fun Any.logInfo(msg: Any?) = DebugLog.logInfo(this, msg)

/** Logs information that [source] reports. */
@JvmName("logInfoFor")
fun logInfo(source: Any, msg: Any?) = DebugLog.logInfo(source, msg)

/** Logs a debug message that this object reports. */
fun Any.logDebug(msg: Any?) = DebugLog.logDebug(this, msg)

/** Logs a debug message that [source] reports. */
@JvmName("logDebugFor")
fun logDebug(source: Any, msg: Any?) = DebugLog.logDebug(source, msg)
