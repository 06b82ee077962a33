package app.flow

import androidx.lifecycle.d_2
import connector2.Connector

interface FlowController : d_2, Connector {
    /**
     * Passing null clears the step listener; the parameter type allows it.
     */
    fun setListener(stepListener: FlowStep2?)
}
