package app.ui;

import app.util.DebugLog;

/**
 * The app's debug log: the methods of {@link DebugLog}, which it extends, plus the short form
 * {@link #w(Object, Object)} for warnings.
 */
public class AppLog extends DebugLog {

    /**
     * Logs a warning that {@code source} reports; the same as {@link DebugLog#logWarning}.
     */
    public static void w(final Object source, final Object msg) {
        logWarning(source, msg);
    }
}
