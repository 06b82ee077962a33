package app.logging2

import android.util.Log
import app.logging.ConsoleOutputChannel
import core.LogLevel

/**
 * Forwards log output to Android's logcat via [android.util.Log], mapping
 * the shared [LogLevel] severity levels to the corresponding `Log`
 * methods.
 */
class AndroidLogSink : ConsoleOutputChannel {
    /**
     * CRITICAL and ERROR both go to Log.e; TRACE maps to Log.v. Any other level falls through to
     * the empty else branch and is dropped.
     */
    override fun write(tag: String, logLevel: LogLevel, message: String) {
        when (logLevel) {
            LogLevel.CRITICAL -> Log.e(tag, message)
            LogLevel.ERROR -> Log.e(tag, message)
            LogLevel.WARN -> Log.w(tag, message)
            LogLevel.INFO -> Log.i(tag, message)
            LogLevel.DEBUG -> Log.d(tag, message)
            LogLevel.TRACE -> Log.v(tag, message)
            else -> { }
        }
    }
}
