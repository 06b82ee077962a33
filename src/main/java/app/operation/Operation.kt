/*
 * Models one schedulable unit of work with a guarded status lifecycle. Adding dependencies pushes
 * it to NOT_READY and subscribes listeners on the other operations. When every awaited status has
 * been reached, it returns to READY and asks its queue to resume. perform or runAsync moves it
 * through EXECUTING to the status its work returns, and priority with compareTo orders it inside a
 * queue's sorted set.
 */
package app.operation

abstract class Operation : Comparable<Operation> {
    enum class Priority(val value: Int) {
        HIGHEST(10),
        HIGH(7),
        NORMAL(5),
        LOW(2),
        LOWEST(0)
    }

    interface StatusListener {
        fun onStatusChanged(status: OperationStatus)
    }

    /** The queue the operation is assigned to or null*/
    private var queue: OperationQueue? = null

    /** the current status of the operation */
    var status: OperationStatus = OperationStatus.READY
        private set

    /** the operations this operation depends upon, each mapped to the status it waits for */
    private val dependencyStatuses = mutableMapOf<Operation, OperationStatus>()

    private val listeners = mutableListOf<StatusListener>()

    /**
     * The scheduling priority; a queue runs ready operations of higher priority first.
     **/
    open val priority : Priority = Priority.NORMAL

    /** Whether the operation runs asynchronously in the queue's coroutine scope when the queue has one */
    open val isRequiresScope : Boolean = false

    /**
     * Synchronous work used by perform. The queue takes this path unless the operation requires a
     * scope and the queue has one, in which case workAsync runs instead; either must return
     * CANCELLED, FAILED or SUCCESS.
     */
    open protected fun execute() : OperationStatus {
       throw UnsupportedOperationException("method not defined")
    }

    open protected suspend fun workAsync(): OperationStatus {
        throw UnsupportedOperationException("method not defined")
    }

    private fun markReadyIfSatisfied()
    {
        // if all dependencies are satisfied
        if(this.status==OperationStatus.NOT_READY && this.dependencyStatuses.isEmpty()){
            this.transitionTo(OperationStatus.READY)
            // resumeIfIdle drains only when this thread does not already hold the queue's lock, so
            // a readiness change raised during a drain does not re-enter it.
            queue?.resumeIfIdle()
        }
    }
    private fun notifyListeners(newStatus:OperationStatus){

        for(listener in this.listeners)
            listener.onStatusChanged(newStatus)
    }
    private fun verifyCompleted() {
        if (!status.isTerminal()) {
            throw IllegalStateException(
                "Operation completed with status $status instead of completion status."
            )
        }
    }
    private fun transitionTo(newStatus:OperationStatus) {

        // Any pair missing from OperationStatus's table throws, for example re-running a finished
        // operation or adding a dependency while EXECUTING.
        if (!status.canTransitionTo(newStatus)) {
            throw IllegalStateException(
                "Illegal operation status transition from $status to $newStatus"
            )
        }

        this.status = newStatus
        this.notifyListeners(newStatus)
    }
    fun addDependency(dependency : Operation, desiredStatus:OperationStatus){

        if(dependency.status != desiredStatus) {
            this.dependencyStatuses[dependency] = desiredStatus
            // NOT_READY to NOT_READY is not a permitted transition, hence the guard when a second
            // dependency is added.
            if (this.status != OperationStatus.NOT_READY)
                this.transitionTo(OperationStatus.NOT_READY)

            dependency.addListener(
                object : StatusListener {
                    override fun onStatusChanged(status: OperationStatus) {
                        // Fires only on the exact awaited status; if the dependency ends in
                        // another terminal status, this operation stays NOT_READY.
                        if (status == desiredStatus) {
                            removeListener(this)
                            dependencyStatuses.remove(dependency)
                            markReadyIfSatisfied()
                        }
                    }
                }
            )
        }
    }

    fun perform() {
        markExecuting()
        // The returned status must be legal from EXECUTING, so only a terminal one gets past
        // transitionTo.
        transitionTo(execute())
        verifyCompleted()
    }
    suspend fun runAsync() {
        markExecuting()
        transitionTo(workAsync())
        verifyCompleted()
    }

    private fun markExecuting()
    {
        transitionTo(OperationStatus.EXECUTING)
    }

    fun addListener(listener: StatusListener) {
        listeners.add(listener)
    }

    fun assignQueue(queue: OperationQueue) {
        this.queue = queue
    }

    fun removeListener(listener: StatusListener) {
        listeners.remove(listener)
    }
    override fun compareTo(other : Operation):Int
    {
        // Distinct operations of equal priority return -1 rather than 0, so a TreeSet keeps both;
        // otherwise the priority gap decides, for example HIGH against LOW gives 7 - 2 = 5.
        return if(this===other)
            0
        else if(priority!=other.priority)
            priority.value - other.priority.value
        else
            -1
    }


}
