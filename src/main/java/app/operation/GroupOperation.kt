/*
 * Runs a batch of child operations as one operation. Children from createOperations are recorded
 * and fed to a private queue that does not auto-run, then the queue is drained and the recorded
 * statuses are folded into the group's result. The blocking path runs every child through perform.
 * The suspending path lets scope-requiring children launch inside coroutineScope, which waits for
 * them before the statuses are read.
 */
package app.operation

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope

abstract class GroupOperation : Operation() {
 /**
  * Dispatcher handed to the queue for launching children that require a scope.
  */
 protected open val scope: CoroutineDispatcher = Dispatchers.Default

    private val operations = mutableListOf<Operation>()

    private fun aggregateStatus(): OperationStatus {

        // Scans in creation order, so whichever of FAILED or CANCELLED appears first decides; with
        // neither, the group reports SUCCESS.
        for (operation in operations){
            if (operation.status == OperationStatus.FAILED){
                return OperationStatus.FAILED
            }
            if (operation.status == OperationStatus.CANCELLED){
                return OperationStatus.CANCELLED
            }

        }
        return OperationStatus.SUCCESS
    }

    /**
     * Creates a list of [Operation] to run in this group.
     */
    protected abstract fun createOperations(): List<Operation>

    private fun runOperations(parentScope: CoroutineScope?) {

        val queue = OperationQueue(autoRun = false, scope = parentScope, dispatcher = scope)

        for (operation in createOperations()) {
            operations.add(operation)
            queue.enqueue(operation)
        }

        // Run to completion
        queue.drain()
    }

    final override fun execute(): OperationStatus {
        runOperations(null)
        return aggregateStatus()
    }

    final override suspend fun workAsync(): OperationStatus {
        coroutineScope {
            runOperations(this)
        }
        return aggregateStatus()
    }
}
