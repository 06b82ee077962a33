/*
 * Buffers measurement objects from any thread in a lock-free queue and passes them on from one
 * background thread. enqueue only adds; drainQueue empties the queue, routing each item by its
 * type, then processes measurements once per batch. start schedules a drain every second, stop
 * cancels it, and flush runs one drain on the same executor and waits, so two drains never run at
 * once.
 */
package task;

import com.newrelic.agent.android.harvest.AgentHealth;
import com.newrelic.agent.android.harvest.AgentHealthException;
import com.newrelic.agent.android.harvest.Harvest;
import com.newrelic.agent.android.harvest.HarvestAdapter;
import com.newrelic.agent.android.tracing.Trace;

import events.EventData;
import metrics.MetricData;
import threads.NamedThreadFactory;
import net.jalvovia.NetworkTransaction;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskQueue extends HarvestAdapter {
    /**
     * Non-null only while the periodic drain is scheduled; start and stop treat it as the running
     * flag.
     */
    private static Future scheduledFuture;
    private final static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("TaskQueue"));
    private final static ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<>();
    private final static Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drainQueue();
        }
    };

    private static void drainQueue() {
        // Returning early skips the broadcasting toggle and the process call when nothing is
        // queued.
        if (queue.size() == 0) {
            return;
        }

        // Broadcasting stays off while the whole batch is routed and processed, and is turned back
        // on only after process returns.
        Measurements.setBroadcasting(false);
        while (!queue.isEmpty()) {
            Object it = null;
            try {
                // Items of any other type are removed and dropped; an exception on one item is
                // printed and reported, and the loop goes on to the next.
                it = queue.remove();
                if (it instanceof MetricData) {
                    Harvest.addMetric((MetricData) it);
                } else if (it instanceof EventData) {
                    Harvest.addEvent((EventData) it);
                } else if (it instanceof AgentHealthException) {
                    Harvest.addAgentHealthException((AgentHealthException) it);
                } else if (it instanceof Trace) {
                    Measurements.addTrace((Trace) it);
                } else if (it instanceof NetworkTransaction) {
                    Measurements.addTransaction((NetworkTransaction) it);
                }
            } catch (Exception e) {
                e.printStackTrace();
                AgentHealth.noticeException(e);
            }
        }

        Measurements.process();
        Measurements.setBroadcasting(true);
    }

    public static void start() {
        if (scheduledFuture != null) {
            return;
        }

        // The first drain runs at once, then every 1000 ms at a fixed rate; a slow drain delays
        // the next one rather than overlapping it.
        scheduledFuture = executor.scheduleAtFixedRate(drainTask, 0, 1000, TimeUnit.MILLISECONDS);
    }

    public static void stop() {
        if (scheduledFuture == null) {
            return;
        }

        // cancel(true) may interrupt a drain in progress; items still in the queue wait for a
        // later start or flush.
        scheduledFuture.cancel(true);
        scheduledFuture = null;
    }

    public static void flush() {
        // The executor has a single thread, so this drain runs after any drain in progress, and
        // everything enqueued before the call has been handled when get returns.
        Future future = executor.submit(drainTask);
        try {
            future.get();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } catch (ExecutionException ee) {
            ee.printStackTrace();
        }
    }

    public static void enqueue(Object o) {
        queue.add(o);
    }
}
