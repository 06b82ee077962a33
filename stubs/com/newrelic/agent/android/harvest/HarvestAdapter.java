// Stand-in for the New Relic Android agent's HarvestAdapter (com.newrelic.agent.android.harvest.HarvestAdapter), which no registry here serves.
package com.newrelic.agent.android.harvest;

/**
 * Base of the agent's parts that take part in a harvest (the periodic upload); the stand-in runs
 * no harvest, so there is nothing to hook into.
 */
public class HarvestAdapter {
}
