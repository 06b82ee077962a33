package com.ixsafen.android.sdk.capture.internal.util

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The schedulers the capture SDK runs its work on, in one place so that they can be swapped as
 * a whole.
 */
internal open class SchedulersProvider {
    /**
     * These are open getters, so a subclass can swap all three, and every read goes through them.
     */
    open val io: Scheduler get() = Schedulers.io()
    open val computation: Scheduler get() = Schedulers.computation()
    open val ui: Scheduler get() = AndroidSchedulers.mainThread()
}
