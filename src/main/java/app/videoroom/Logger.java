/*
 * Logging contract: each call passes a severity level and a message string.
 */
package app.videoroom;

public interface Logger {

    enum LogLevel {
        DEBUG,
        INFO,
        ERR
    }

    void log(LogLevel level, String msg);
}
