// Stand-in for the Piwik Android SDK (org.piwik.sdk.Piwik), which no registry here serves.
package org.piwik.sdk;

import android.content.Context;

/**
 * The process's Piwik entry point; trackers are built against it.
 */
public class Piwik {
    private static Piwik instance;
    private final Context context;

    private Piwik(Context context) {
        this.context = context;
    }

    /**
     * The one instance of the process, made with the first caller's application context.
     */
    public static synchronized Piwik getInstance(Context context) {
        if (instance == null) {
            instance = new Piwik(context.getApplicationContext());
        }
        return instance;
    }
}
