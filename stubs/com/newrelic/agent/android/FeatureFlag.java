// Stand-in for the New Relic Android agent's FeatureFlag (com.newrelic.agent.android.FeatureFlag), which no registry here serves.
package com.newrelic.agent.android;

/**
 * Features of the agent that the app turns on before it starts.
 */
public enum FeatureFlag {
    /** Reports crashes of the app. */
    CrashReporting
}
