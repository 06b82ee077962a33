/*
 * getLogger always returns one DelegatingLogger, and setLogger swaps its target, so references
 * fetched earlier see the change.
 */
package app.logging3;

public class LoggerHolder {
    private static DelegatingLogger logger = new DelegatingLogger();

    public static Logger getLogger() {
        return logger;
    }

    public static void setLogger(Logger logger) {
        LoggerHolder.logger.setDelegate(logger);
    }
}
