/*
 * Lists operation lifecycle states and the one-step moves allowed between them; terminal states
 * have no table entry, so every move out of them is refused.
 */
package app.operation

enum class OperationStatus {
    READY, NOT_READY, EXECUTING, CANCELLED, FAILED, SUCCESS;

    fun canTransitionTo(toState: OperationStatus): Boolean {
        return isValidTransition(this, toState)
    }

    fun isTerminal(): Boolean {
        return this in listOf(CANCELLED, FAILED, SUCCESS)
    }

    companion object {
        private val validTransitions = mapOf(
            NOT_READY to listOf(READY),
            READY to listOf(NOT_READY, EXECUTING),
            EXECUTING to listOf(CANCELLED, FAILED, SUCCESS)
        )

        fun isValidTransition(fromState: OperationStatus, toState: OperationStatus): Boolean {
            // Pairs absent from the table give false, so READY to SUCCESS, for example, must pass
            // through EXECUTING.
            return validTransitions[fromState]?.contains(toState) ?: false
        }
    }
}
