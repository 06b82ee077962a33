package app.operation

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.TreeSet
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 *
 * The queue must be run on a single thread for the operations to be enqueue/dequeue atomically.
 */
class OperationQueue(

    private var autoRun : Boolean = true,
    private val scope : CoroutineScope? = null ,
    private val dispatcher : CoroutineDispatcher = Dispatchers.Default
){

    private val operations: TreeSet<Operation> = sortedSetOf<Operation>()

    private val lock = ReentrantLock()

    private val drainRequested = AtomicBoolean(false)

    private fun runOperation(operation:Operation)
    {

            // Without a scope, even operations that require one run synchronously through
            // perform().
            if (operation.isRequiresScope && scope != null){
                scope.launch(dispatcher) {
                    operation.runAsync()
                }
            }
            else{
                operation.perform()
            }

    }
    private fun takeNextReady(): Operation? {

        // Descending order visits higher priorities first, since Operation.compareTo ranks higher
        // priority as greater.
        val iterator = operations.descendingIterator()

        while(iterator.hasNext()) {
            val pick = iterator.next()
            if (pick.status == OperationStatus.READY) {
                iterator.remove() // ✅ safe removal
                return pick
            }
        }

        return null
    }

    fun enqueue(operation: Operation){

        operations.add(operation)

        operation.assignQueue(this)

        if(autoRun)
            drain()
    }

    fun resumeIfIdle()
    {
        // Avoids draining from within a drain already holding the lock on this thread.
        if(!lock.isHeldByCurrentThread)
            drain()
    }

    fun drain()
    {
        // if anyone else is draining the queue then we dont drain,
        // the queue either finishes automatically or a listener attached to a dependency
        // will detect when operations become ready and drain after the current
        drainRequested.set(true)
        if (!lock.tryLock()) return
        drainRequested.set(false)

        // take the next ready operation if one exists
       val pick = takeNextReady()
        if(pick!=null) {
            runOperation(pick)
            // Recursion per executed operation: a long run of ready operations grows the call
            // stack in proportion.
            drain()
        }
        lock.unlock()
        if (!lock.isHeldByCurrentThread && drainRequested.get())
            drain()
    }
}
