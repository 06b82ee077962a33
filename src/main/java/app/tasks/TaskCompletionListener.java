package app.tasks;

import com.google.android.gms.tasks.Task;

/**
 * Hears of a task's completion and passes it on, until it is canceled.
 */
interface TaskCompletionListener {
    /**
     * Called once the task has completed, successfully, with a failure or canceled.
     */
    void onComplete(Task task);

    /**
     * Stops passing completions on.
     */
    void cancel();
}
