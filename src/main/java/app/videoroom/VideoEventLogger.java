/*
 * Turns session, publisher and subscriber events into maps that carry a status code and the jwt,
 * then hands each map to a listener on this logger's own looper thread. Each event method calls
 * reportStatus with a fixed code. dispatchEvent adds the jwt and posts delivery through a lazily
 * created Handler bound to the thread's looper. Events are dropped when there is no listener or no
 * looper yet.
 */
package app.videoroom;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import app.thread.LooperThread;

/**
 * reports video session events to a listener on a separate thread
 */
public final class VideoEventLogger extends LooperThread {

    public interface EventListener {
        void onEvent(HashMap<String, Object> parms);
    }

    /**
     * The thread is started first because the handler needs its looper; if none is available yet,
     * ensureHandler returns null and later dispatches try again.
     */
    VideoEventLogger(String jwt, EventListener listener) {
        super("VideoLogger");
        this.jwt = jwt;
        this.listener = listener;
        start();
        ensureHandler();
    }

    private String jwt;
    private EventListener listener;
    private Handler handler;

    void connectionCreated() {
        reportStatus("SESSION_CONNECTION_CREATED");
    }

    void connectionDestroyed() {
        reportStatus("SESSION_CONNECTION_DESTROYED");
    }

    void publisherError() {
        reportStatus("PUBLISHER_ERROR");
    }

    void publisherStreamCreated() {
        reportStatus("PUBLISHER_STREAM_CREATED");
    }

    void publisherStreamDestroyed() {
        reportStatus("PUBLISHER_STREAM_DESTROYED");
    }

    void sessionArchiveStarted() {
        reportStatus("SESSION_ARCHIVE_STARTED");
    }

    void sessionArchiveStopped() {
        reportStatus("SESSION_ARCHIVE_STOPPED");
    }

    void sessionConnected() {
        reportStatus("SESSION_SESSION_CONNECTED");
    }

    void sessionDisconnected() {
        reportStatus("SESSION_SESSION_DISCONNECTED");
    }

    void sessionError() {
        reportStatus("SESSION_ERROR");
    }

    void sessionReconnected() {
        reportStatus("SESSION_SESSION_RECONNECTED");
    }

    void sessionReconnecting() {
        reportStatus("SESSION_SESSION_RECONNECTING");
    }

    void sessionStreamCreated() {
        reportStatus("SESSION_STREAM_CREATED");
    }

    void sessionStreamDestroyed() {
        reportStatus("SESSION_STREAM_DESTROYED");
    }

    void subscriberConnected() {
        reportStatus("SUBSCRIBER_CONNECTED");
    }

    void subscriberDisconnected() {
        reportStatus("SUBSCRIBER_DISCONNECTED");
    }

    void subscriberError() {
        reportStatus("SUBSCRIBER_ERROR");
    }

    void subscriberReconnected() {
        reportStatus("SUBSCRIBER_RECONNECTED");
    }

    void subscriberVideoDisableWarning() {
        reportStatus("SUBSCRIBER_VIDEO_DISABLE_WARNING");
    }

    void subscriberVideoDisabled() {
        reportStatus("SUBSCRIBER_VIDEO_DISABLED");
    }

    void subscriberVideoEnabled() {
        reportStatus("SUBSCRIBER_VIDEO_ENABLED");
    }

    void subscriberVideoWarningLifted() {
        reportStatus("SUBSCRIBER_VIDEO_DISABLE_WARNING_LIFTED");
    }

    private void reportStatus(String statusCode) {
        // Only a non-empty code with a listener present produces an event, and each call builds a
        // fresh map holding the single key log_status_cd.
        if (listener != null && statusCode != null && !statusCode.isEmpty()) {
            HashMap<String, Object> parms = new HashMap<>();
            parms.put("log_status_cd", statusCode);
            dispatchEvent(parms);
        }
    }

    private void dispatchEvent(HashMap<String, Object> parms) {
        if (listener == null || parms == null || parms.isEmpty())
            return;

        Handler h = ensureHandler();
        if (h == null)
            return;

        // The jwt is written into the caller's own map, so maps passed through drainEvents are
        // changed in place.
        parms.put("jwt", jwt);

        // Posting defers onEvent to the logger thread and returns to the caller at once.
        h.post(() -> deliverEvent(parms));
    }

    private Handler ensureHandler() {
        // The first handler built is cached and reused for every later event.
        if (handler != null)
            return handler;
        Looper looper = this.getLooper();
        if (looper != null) {
            handler = new Handler(looper);
            return handler;
        }
        return null;
    }

    // runs on this logger's own thread
    private void deliverEvent(HashMap parms) {
        // The listener is not checked again here; dispatchEvent checked it before posting.
        listener.onEvent(parms);
    }

    /**
     * Each batch entry goes through dispatchEvent, so null or empty maps are skipped and every
     * kept map gets the jwt.
     */
    void drainEvents(EventBatch batch) {
        for (HashMap<String, Object> p: batch.getEvents()) {
            dispatchEvent(p);
        }
    }
}
