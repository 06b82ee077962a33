// Stand-in for the New Relic Android agent's Harvest (com.newrelic.agent.android.harvest.Harvest), which no registry here serves; it records nothing.
package com.newrelic.agent.android.harvest;

/**
 * Takes what the agent collects for its next upload. The stand-in uploads nothing, so each item is
 * dropped.
 */
public final class Harvest {
    private Harvest() {
    }

    /** Takes a metric for the next upload and drops it. */
    public static void addMetric(Object metric) {
    }

    /** Takes an analytics event for the next upload and drops it. */
    public static void addEvent(Object event) {
    }

    /** Takes a report of an exception inside the agent and drops it. */
    public static void addAgentHealthException(AgentHealthException exception) {
    }
}
