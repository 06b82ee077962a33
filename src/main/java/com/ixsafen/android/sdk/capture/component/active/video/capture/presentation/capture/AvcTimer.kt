package com.ixsafen.android.sdk.capture.component.active.video.capture.presentation.capture

import com.ixsafen.android.sdk.capture.internal.util.SchedulersProvider
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * A one-shot timer of the capture screen: it calls back on the UI thread unless cancelled first.
 */
internal class AvcTimer(private val schedulersProvider: SchedulersProvider) {

    private var disposable: Disposable? = null

    /**
     * This is false once cancelled, and also once the timer has fired, since the completed
     * subscription disposes itself.
     */
    val isRunning: Boolean
        get() = disposable?.isDisposed == false

    /**
     * Calls onFinish after the delay; a running timer starts over.
     */
    fun start(delayMillis: Long, onFinish: () -> Unit) {
        // Cancelling first keeps at most one callback pending.
        cancel()
        // The timer counts on computation and calls back on ui, so onFinish may change view state.
        disposable = Completable.timer(delayMillis, TimeUnit.MILLISECONDS, schedulersProvider.computation)
            .observeOn(schedulersProvider.ui)
            .subscribe(onFinish)
    }

    fun cancel() {
        disposable?.dispose()
        disposable = null
    }
}
