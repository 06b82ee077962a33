package disposables

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Ties a subscription to a lifecycle: it is disposed when the owner is destroyed, or at once if
 * the owner already is.
 */
object DisposableLifecycleBinder {

    @JvmStatic
    fun bind(disposable: Disposable, lifecycleOwner: LifecycleOwner) {
        val lifecycle = lifecycleOwner.lifecycle
        // A destroyed lifecycle sends no more events, so an observer added now would never dispose
        // the subscription.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            disposable.dispose()
            return
        }
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // The observer is removed first, so the lifecycle stops holding it and the
                    // subscription it captures.
                    source.lifecycle.removeObserver(this)
                    disposable.dispose()
                }
            }
        })
    }
}
