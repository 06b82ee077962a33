package app.task;

import android.os.Bundle;

import java.util.concurrent.Executor;

/**
 * A utility class that enables executing tasks on an executor.
 */

public abstract class ExecutorTask implements Runnable {
    /**
     * The task is handed to the executor from inside the constructor, before any subclass
     * constructor has run, so runTask must not rely on fields a subclass sets in its own
     * constructor. The bundle is not kept.
     */
    public ExecutorTask(Bundle bundle, Executor main_executor) {
        // execute the task
        main_executor.execute(this);
    }
    public abstract void runTask();

    public void run() {
        runTask();
    }
}
