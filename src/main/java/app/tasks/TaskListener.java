package app.tasks;

/**
 * Told when a task it listens to was canceled.
 */
interface TaskListener {
    void onCanceled();
}
