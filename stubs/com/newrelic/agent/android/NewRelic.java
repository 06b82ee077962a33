// Stand-in for the New Relic Android agent's entry point (com.newrelic.agent.android.NewRelic), which no registry here serves; it records nothing.
package com.newrelic.agent.android;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

/**
 * Starts the analytics agent: {@code NewRelic.withApplicationToken(token).withLoggingEnabled(true).start(context)}.
 * The stand-in keeps only whether it was started and which features were turned on; it sends nothing.
 */
public final class NewRelic {
    private static final Set<FeatureFlag> enabledFeatures = EnumSet.noneOf(FeatureFlag.class);
    private static volatile boolean started;

    private final String applicationToken;
    private boolean loggingEnabled;

    private NewRelic(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    /** Begins the agent's setup for the application with the given token. */
    public static NewRelic withApplicationToken(String token) {
        return new NewRelic(token);
    }

    /** Turns the agent's own logging on or off. */
    public NewRelic withLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
        return this;
    }

    /** Marks the agent started for this process; a second start changes nothing. */
    public void start(Context context) {
        // The context is ignored here. The real agent uses it to start collecting and uploading
        // data.
        started = true;
    }

    /** Whether start has run in this process. */
    public static boolean isStarted() {
        return started;
    }

    /** Turns on a feature of the agent before it starts. */
    public static void enableFeature(FeatureFlag featureFlag) {
        synchronized (enabledFeatures) {
            enabledFeatures.add(featureFlag);
        }
    }
}
