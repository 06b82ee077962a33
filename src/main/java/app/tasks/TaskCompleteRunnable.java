/*
 * Hands a finished task to the dispatcher's listener. The null check and the call both run under
 * the dispatcher's lock, so they see the same listener, and a null listener means nothing is
 * delivered.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

final class TaskCompleteRunnable implements Runnable {
    final Task task;
    final TaskDispatcher dispatcher;

    @Override
    public final void run() {
        synchronized (TaskDispatcher.getLock(this.dispatcher)) {
            if (TaskDispatcher.getListener(this.dispatcher) != null) {
                TaskDispatcher.getListener(this.dispatcher).onComplete(this.task);
            }
        }
    }

    TaskCompleteRunnable(TaskDispatcher dispatcher, Task task) {
        this.dispatcher = dispatcher;
        this.task = task;
    }
}
