package app.util;

import android.util.Log;

import core.LogLevel;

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
}
