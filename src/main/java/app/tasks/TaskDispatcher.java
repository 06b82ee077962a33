package app.tasks;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * Completion listener that hands every completed task to an executor, which passes it to the
 * listener; cancel() clears the listener so later completions do nothing.
 */
final class TaskDispatcher implements TaskCompletionListener {
    private OnCompleteListener listener;
    private final Object lock = new Object();
    private final Executor executor;

    TaskDispatcher(Executor executor, OnCompleteListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        synchronized (this.lock) {
            if (this.listener == null) {
                return;
            }
        }
        // The runnable runs later on the executor, so it checks the listener again itself.
        this.executor.execute(new TaskCompleteRunnable(this, task));
    }

    static OnCompleteListener getListener(TaskDispatcher dispatcher) {
        return dispatcher.listener;
    }

    static Object getLock(TaskDispatcher dispatcher) {
        return dispatcher.lock;
    }

    @Override
    public final void cancel() {
        synchronized (this.lock) {
            this.listener = null;
        }
    }
}
