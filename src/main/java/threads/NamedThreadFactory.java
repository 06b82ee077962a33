package threads;

import app.thread.ThreadFactory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the threads of an executor, named after it and numbered from 1 in the order they are made
 * ("TaskQueue-1", "TaskQueue-2" …), so they can be told apart in logs and thread dumps.
 */
public class NamedThreadFactory implements java.util.concurrent.ThreadFactory {
    private final String name;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet numbers the first thread 1 and keeps numbers unique when threads are
        // made at the same time.
        return ThreadFactory.Companion.newThread(runnable, name + "-" + count.incrementAndGet());
    }
}
