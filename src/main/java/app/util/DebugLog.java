package app.util;

import android.util.Log;

import org.json.JSONObject;

import core.LogLevel;
import kotlin.reflect.KClass;

import app.config.AppConfig;

public class DebugLog {
    /**
     * Every message from both methods shares this one log tag.
     */
    private static String TAG = "QBASDK";

    /**
     * Null messages are dropped, and output appears only at DEBUG level, which is read from the
     * config on every call.
     */
    public static void logError(final Object msg){
        if(msg == null){
            return;
        }
        AppConfig config = AppConfig.getInstance();
        if (config.getLogLevel() == LogLevel.DEBUG) {
            Log.e(TAG, msg.toString());
        }
    }
    public static void logDebug(final Object msg){
        if(msg == null){
            return;
        }
        AppConfig config = AppConfig.getInstance();
        if (config.getLogLevel() == LogLevel.DEBUG) {
            Log.d(TAG, msg.toString());
        }
    }

    /**
     * Logs an error that {@code source} (an object, its class or a name) reports.
     */
    public static void logError(final Object source, final Object msg) {
        log(Log.ERROR, source, msg);
    }

    /**
     * The same as {@link #logError(Object, Object)}.
     */
    public static void error(final Object source, final Object msg) {
        log(Log.ERROR, source, msg);
    }

    public static void logWarning(final Object source, final Object msg) {
        log(Log.WARN, source, msg);
    }

    public static void logInfo(final Object source, final Object msg) {
        log(Log.INFO, source, msg);
    }

    /**
     * The same as {@link #logInfo(Object, Object)}.
     */
    public static void i(final Object source, final Object msg) {
        log(Log.INFO, source, msg);
    }

    public static void logDebug(final Object source, final Object msg) {
        log(Log.DEBUG, source, msg);
    }

    /**
     * The same as {@link #logDebug(Object, Object)}.
     */
    public static void debug(final Object source, final Object msg) {
        log(Log.DEBUG, source, msg);
    }

    /**
     * Logs an error met while reading {@code rawData}, with the JSON that could not be read.
     */
    public static void logJsonError(final JSONObject rawData, final Object msg) {
        log(Log.ERROR, "JSON", msg + ", json: " + rawData);
    }

    /**
     * Writes "Source: message" at the given priority, at DEBUG level only, like the methods above.
     */
    private static void log(final int priority, final Object source, final Object msg) {
        AppConfig config = AppConfig.getInstance();
        if (config.getLogLevel() != LogLevel.DEBUG) {
            return;
        }
        Log.println(priority, TAG, sourceName(source) + ": " + msg);
    }

    /**
     * The simple name of a class, a Kotlin class or an object's class; a string is its own name.
     */
    private static String sourceName(final Object source) {
        if (source == null) {
            return "null";
        } else if (source instanceof String) {
            return (String) source;
        } else if (source instanceof Class) {
            return ((Class<?>) source).getSimpleName();
        } else if (source instanceof KClass) {
            return ((KClass<?>) source).getSimpleName();
        }
        return source.getClass().getSimpleName();
    }
}
