package app.task;

import android.os.Bundle;

import java.util.concurrent.Executor;

/**
 * A utility class that enables executing tasks on an executor.  Unlike an
 * {@link ExecutorTask} it keeps the bundle for subclasses and only runs once {@link #submit()} is called.
 */

public abstract class BundleExecutorTask implements Runnable {
    protected Bundle bundle;
    protected Executor executor;
    /**
     * Only stores the bundle and executor; nothing runs until submit is called, so subclasses can
     * finish their setup first.
     */
    public BundleExecutorTask(Bundle bundle, Executor main_executor) {
        this.bundle = bundle;
        this.executor = main_executor;
    }
    /**
     * Each call hands this same instance to the executor again, so calling it twice runs runTask
     * twice.
     */
    protected void submit() {
        executor.execute(this);
    }
    public abstract void runTask();

    public void run() {
        runTask();
    }
}
