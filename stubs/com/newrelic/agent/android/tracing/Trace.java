// Stand-in for the New Relic Android agent's Trace (com.newrelic.agent.android.tracing.Trace), which no registry here serves.
package com.newrelic.agent.android.tracing;

import actions.ActionTarget;

/**
 * One timed method call: its metric name, the method, when it started and ended, and how long it
 * took.
 */
public class Trace {
    /** Name of the metric the call is recorded under. */
    public String name;
    /** Name of the method that was timed. */
    public String method;
    /** Start of the call, in milliseconds since the epoch. */
    public long startTime;
    /** End of the call, in milliseconds since the epoch. */
    public long endTime;
    /** Time spent in the call itself, in milliseconds. */
    public long duration;
    /** The kind of work the call does, under which its metric is grouped. */
    public ActionTarget category = ActionTarget.NONE;
}
