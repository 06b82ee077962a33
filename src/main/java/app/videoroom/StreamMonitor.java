package app.videoroom;

/**
 * Counts the remote streams of the video room; the room is active while at least one is received.
 */
final class StreamMonitor {

    private final Logger logger;
    private int streams;

    StreamMonitor(Logger logger) {
        this.logger = logger;
    }

    void onStreamReceived() {
        streams++;
        log("Stream received, streams: " + streams);
    }

    /** A drop without a received stream is ignored. */
    void onStreamDropped() {
        // Never goes below zero, so an extra drop cannot keep a later received stream from making
        // the room active.
        if (streams > 0) {
            streams--;
        }
        log("Stream dropped, streams: " + streams);
    }

    boolean isActive() {
        return streams > 0;
    }

    private void log(String msg) {
        if (logger != null) {
            logger.log(Logger.LogLevel.DEBUG, msg);
        }
    }
}
