package app.thread

import android.os.Build

/**
 * Renames the calling thread with the same "td__" prefix as newThread.
 */
@Suppress("NOTHING_TO_INLINE")
inline fun setThreadName(name: String) {
    // The current thread keeps its name on API 29.
    if (Build.VERSION.SDK_INT == 29) {
        return
    }

    java.lang.Thread.currentThread().name = "td__$name"
}
