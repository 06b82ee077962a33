package app.thread;

import android.os.HandlerThread;

/**
 * A thread with its own looper, for work that is posted to it through a Handler.
 */
public class LooperThread extends HandlerThread {

    public LooperThread(String name) {
        super(name);
    }

    /**
     * Ends the thread once the work already posted to it has run.
     */
    public void release() {
        quitSafely();
    }
}
