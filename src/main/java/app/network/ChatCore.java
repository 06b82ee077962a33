package app.network;

import android.os.Handler;
import android.os.Looper;

/**
 * Shared pieces of the chat core: the handler that delivers chat callbacks on the main thread.
 */
final class ChatCore {

    /** Posts chat callbacks to the main thread. */
    static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ChatCore() {
    }
}
