package app.tasks;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on AsyncTask's shared thread pool, so that a long task (an upload) does not
 * wait behind the tasks that the app runs one by one on the serial executor.
 */
public final class AsyncTaskRunner {

    private AsyncTaskRunner() {
    }

    /**
     * Starts the task on the thread pool with the given parameters and returns it.
     */
    @SafeVarargs
    public static <P> AsyncTask<P, ?, ?> execute(AsyncTask<P, ?, ?> task, P... params) {
        return task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
