/*
 * Logger that writes to Android's Log under one fixed tag. Each call is filtered by a level from 1
 * to 6, starting at 3.
 */
package app.logging3;

import android.util.Log;

public class AndroidLogger implements Logger {
    /**
     * Thresholds per method: error 1, warn 2, info 3, verbose 4, debug 5. The default of 3
     * therefore passes error, warn and info only.
     */
    private int level = 3;

    @Override
    public void verbose(String msg) {
        if (this.level >= 4) {
            Log.v("com.newrelic.android", msg);
        }
    }

    @Override
    public void setLevel(int level) {
        // Values outside 1 to 6 throw and leave the current level unchanged.
        if (level > 6 || level < 1) {
            throw new IllegalArgumentException("Log level is not between ERROR and AUDIT");
        }
        this.level = level;
    }

    @Override
    public void error(String msg) {
        if (this.level >= 1) {
            Log.e("com.newrelic.android", msg);
        }
    }

    @Override
    public void audit(String msg) {
        // Audit needs exactly 6 and is written at debug priority.
        if (this.level == 6) {
            Log.d("com.newrelic.android", msg);
        }
    }

    @Override
    public void debug(String msg) {
        if (this.level >= 5) {
            Log.d("com.newrelic.android", msg);
        }
    }

    @Override
    public void warn(String msg) {
        if (this.level >= 2) {
            Log.w("com.newrelic.android", msg);
        }
    }

    @Override
    public void info(String msg) {
        if (this.level >= 3) {
            Log.i("com.newrelic.android", msg);
        }
    }

    @Override
    public void error(String msg, Throwable throwable) {
        if (this.level >= 1) {
            Log.e("com.newrelic.android", msg, throwable);
        }
    }

    @Override
    public int getLevel() {
        return this.level;
    }
}
