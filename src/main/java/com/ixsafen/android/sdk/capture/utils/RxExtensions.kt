package com.ixsafen.android.sdk.capture.utils

import io.reactivex.rxjava3.disposables.Disposable

/**
 * Disposes each subscription that is set and still running; nulls are skipped.
 */
fun rxDispose(vararg disposables: Disposable?) {
    disposables.forEach { it.rxDispose() }
}

fun Disposable?.rxDispose() {
    // Subscriptions that are already disposed are skipped, so a second call is harmless.
    if (this != null && !isDisposed) {
        dispose()
    }
}
