/*
 * Takes an action event together with the event states attached to a field, and keeps the states
 * whose event matches. It then flattens their FieldState lists in order and passes the combined
 * list to the StateHandler.
 */
package form.state

import app.util.DebugLog
import app.ui.util.isPresent
import fieldaction.FieldActionEvent
import fieldaction.FieldActionEventState

class EventStateFilter(private val fieldStateHandler: StateHandler): EventStateListener {
    override fun handleActionEvent(event: FieldActionEvent, eventStates: List<FieldActionEventState>?) {
        DebugLog.logDebug(this, "Called handleActionEvent.")
        DebugLog.logDebug(this,"Filtering states by event: $event. Event states size: ${eventStates?.size}.")
        // When the list is null, the StateHandler is not called. An empty list still leads to a
        // call with an empty list.
        eventStates?.let { eventStates ->
            val filteredStates = eventStates
                .filter { eventState -> matchesEvent(eventState.event, event) }
                .flatMap { eventState -> eventState.states }
            fieldStateHandler.handleStates(filteredStates)
        }
    }

    private fun matchesEvent(source: FieldActionEvent, target: FieldActionEvent): Boolean {
        // A state event with no value acts as a wildcard. It matches any event of the same type,
        // whatever that event's value is.
        return source == target || (source.type == target.type && (source.value.isPresent().not()))
    }
}
