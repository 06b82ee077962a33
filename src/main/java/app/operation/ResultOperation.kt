/*
 * Runs an operation that produces a status plus optional data, and hands the first result to
 * registered listeners. execute uses the blocking createResult and workAsync uses the suspending
 * createResultAsync. Subclasses override whichever path they run, and both paths end in
 * publishResult.
 */
package app.operation

abstract class ResultOperation<T> : Operation() {

    data class OperationResult<T>(val status: OperationStatus, val data: T?)

    interface ResultListener<T> {
        fun onResult(result: OperationResult<T>)
    }

    /**
     * Holds the first published result. Once it is set, later runs still return their own status
     * but notify no listener.
     */
    private var result: OperationResult<T>? = null

    private val listeners2 = ArrayList<ResultListener<T>>()

    fun addListener(listener: ResultListener<T>) {
        listeners2.add(listener)
    }

    private fun notifyListeners(r: OperationResult<T>) {
        listeners2.forEach { it.onResult(r) }
    }

    protected open fun createResult(): OperationResult<T> {
        throw UnsupportedOperationException("method not defined")
    }

    protected open suspend fun createResultAsync(): OperationResult<T> {
        throw UnsupportedOperationException("method not defined")
    }

    private fun publishResult(r: OperationResult<T>) {
        if (result == null) {
            result = r
            notifyListeners(r)
        }
    }

    final override fun execute(): OperationStatus {
        val r = createResult()
        publishResult(r)
        return r.status
    }

    final override suspend fun workAsync(): OperationStatus {
        val r = createResultAsync()
        publishResult(r)
        return r.status
    }
}
