// Stand-in for the New Relic Android agent's AgentHealth (com.newrelic.agent.android.harvest.AgentHealth), which no registry here serves; it records nothing.
package com.newrelic.agent.android.harvest;

/**
 * Notes exceptions that the agent itself hits; the stand-in reports them nowhere.
 */
public final class AgentHealth {
    private AgentHealth() {
    }

    /** Takes an exception the agent caught and drops it. */
    public static void noticeException(Exception exception) {
    }
}
