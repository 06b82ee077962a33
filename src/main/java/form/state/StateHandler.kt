package form.state

import fieldaction.FieldState

// Interface for handling state changes in views
interface StateHandler {
        /**
         * Receives the states already filtered for one event.
         */
        fun handleStates(states: List<FieldState>)
}
