// Stand-in for the New Relic Android agent's AgentHealthException (com.newrelic.agent.android.harvest.AgentHealthException), which no registry here serves.
package com.newrelic.agent.android.harvest;

/**
 * A queued report of an exception that the agent itself hit.
 */
public class AgentHealthException {
}
