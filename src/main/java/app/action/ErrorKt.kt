package app.action

import app.util.DebugLog

/**
 * Reports an error that this object met but can go on from: it is written to the error log under
 * this object's class name.
 */
fun Any.onError(message: String) {
    // this is passed so that the log entry carries the receiver's class name.
    DebugLog.logError(this, message)
}
