/*
 * Exposes a coroutine Job as a ListenableFuture: callers set the value through complete(), and the
 * Job's completion handler copies cancellation or failure onto the delegated SettableFuture.
 */
package future

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

class JobFuture<R>(
    private val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create(),
) : ListenableFuture<R> by underlying {

    private inner class JobCompletionListener {
        fun onJobCompleted(e: Throwable?) {
            when {
                e == null -> {
                    // A normal finish requires complete() to have run first; otherwise this
                    // require throws IllegalArgumentException inside the completion handler.
                    require(underlying.isDone)
                }
                e is CancellationException -> {
                    underlying.cancel(true)
                }
                else -> {
                    underlying.setException(e.cause ?: e)
                }
            }
        }
    }

    init {
        job.invokeOnCompletion(JobCompletionListener()::onJobCompleted)
    }

    fun complete(value: R) {
        underlying.set(value)
    }

}
