/*
 * Completion listener that, for canceled tasks only, posts a TaskCancelRunnable to the given
 * executor while a listener is still registered. After cancel() clears the listener under the
 * lock, completions post nothing.
 */
package app.tasks;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

final class TaskExecutorListener implements TaskCompletionListener {
    private TaskListener listener;
    private final Object lock = new Object();
    private final Executor executor;

    public TaskExecutorListener(Executor executor, TaskListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        // Only canceled tasks schedule work; the listener is checked under the lock
        // so a prior cancel() stops dispatch.
        if (task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            // The lock is released before posting, so cancel() can still run before the posted
            // work does.
            this.executor.execute(new TaskCancelRunnable(this));
        }
    }

    /**
     * Reads the field without locking; a caller that must agree with cancel() has to hold
     * getLock's monitor.
     */
    static TaskListener getListener(TaskExecutorListener executorListener) {
        return executorListener.listener;
    }

    static Object getLock(TaskExecutorListener executorListener) {
        return executorListener.lock;
    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
