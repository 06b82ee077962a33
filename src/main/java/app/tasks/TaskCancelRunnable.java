package app.tasks;

/**
 * Runs on the listener's executor and tells its listener that the task was canceled.
 */
final class TaskCancelRunnable implements Runnable {
    final TaskExecutorListener executorListener;

    TaskCancelRunnable(TaskExecutorListener executorListener) {
        this.executorListener = executorListener;
    }

    @Override
    public final void run() {
        // Checked again under the lock: cancel() may have cleared the listener since scheduling.
        synchronized (TaskExecutorListener.getLock(this.executorListener)) {
            if (TaskExecutorListener.getListener(this.executorListener) != null) {
                TaskExecutorListener.getListener(this.executorListener).onCanceled();
            }
        }
    }
}
