// Stand-in for the New Relic Android agent's TraceFieldInterface (no registry serves the agent).
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

/**
 * A class the agent traces: it keeps the trace the agent hands it.
 */
public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
