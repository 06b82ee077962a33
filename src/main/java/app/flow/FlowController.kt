/*
 * Combines lifecycle observation and Connector with a setter for a heartbeat listener that may be
 * null.
 */
package app.flow

import androidx.lifecycle.DefaultLifecycleObserver
import connector2.Connector

interface FlowController : DefaultLifecycleObserver, Connector {
    fun setListener(stepListener: HeartbeatListener?)
}
