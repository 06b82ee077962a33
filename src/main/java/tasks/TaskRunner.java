package tasks;

import android.os.AsyncTask;

/**
 * Starts background tasks.
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    /**
     * Runs the task on the shared thread pool, so that it does not wait behind other tasks.
     */
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // Plain execute would queue tasks on the serial executor; THREAD_POOL_EXECUTOR lets them
        // run in parallel.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
