package disposables

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Ties a subscription to a lifecycle: it is disposed when the owner is destroyed, or at once if
 * the owner already is.
 */
object DisposableLifecycleBinder {

    @JvmStatic
    fun bind(disposable: Disposable, lifecycleOwner: LifecycleOwner) {
        val lifecycle = lifecycleOwner.lifecycle
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            disposable.dispose()
            return
        }
        lifecycle.addObserver(DisposeOnDestroy(lifecycle, disposable))
    }

    private class DisposeOnDestroy(
        private val lifecycle: Lifecycle,
        private val disposable: Disposable
    ) : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onDestroy() {
            lifecycle.removeObserver(this)
            disposable.dispose()
        }
    }
}
