package scheduling

import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * The scheduler that timers and pollers run on unless told otherwise.
 */
object SchedulerHolder {

    /**
     * Lets Java call SchedulerHolder.defaultScheduler() without going through INSTANCE.
     */
    @JvmStatic
    fun defaultScheduler(): Scheduler = Schedulers.computation()
}
