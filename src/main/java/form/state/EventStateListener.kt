package form.state

import fieldaction.FieldActionEvent
import fieldaction.FieldActionEventState

/** Interface for handling field action events. */
interface EventStateListener {
        /**
         * Event states may be null, meaning there is nothing to filter.
         */
        fun handleActionEvent(event: FieldActionEvent, eventStates: List<FieldActionEventState>?)
}
