package app.thread

import android.os.Build

class ThreadFactory {
    companion object {
        /**
         * Names get the "td__" prefix; a null name leaves the platform default thread name.
         */
        fun newThread(target: Runnable, name: String?): java.lang.Thread {
            // No prefixed name is applied on API 29 or when no name is given.
            if (Build.VERSION.SDK_INT == 29 || name == null) {
                return java.lang.Thread(target)
            }

            return java.lang.Thread(target, "td__$name")
        }
    }
}
