/*
 * Exercises OperationQueue and GroupOperation with Step, a test operation whose execute logs its
 * name and returns a fixed status. A queue built with false as its first argument holds steps
 * until drain, then runs them in priority order. A queue built with true runs steps as they are
 * enqueued, as soon as their dependencies allow. The remaining tests check that perform runs an
 * operation once and needs a terminal status, and how a group turns its children's statuses into
 * one.
 */
package app.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OperationQueueTest {

    /** Records its name in the shared log and ends in the status it is given. */
    static class Step extends Operation {
        private final String name;
        private final List<String> log;
        private final OperationStatus result;
        private final Priority priority;

        Step(String name, List<String> log, OperationStatus result, Priority priority) {
            this.name = name;
            this.log = log;
            this.result = result;
            this.priority = priority;
        }

        @Override
        public Priority getPriority() {
            return priority;
        }

        /**
         * perform takes the status returned here as the operation's outcome.
         */
        @Override
        protected OperationStatus execute() {
            log.add(name);
            return result;
        }
    }

    @Test
    public void drainRunsHigherPriorityFirst() {
        List<String> log = new ArrayList<>();
        // With false, enqueued steps wait until drain.
        OperationQueue queue = new OperationQueue(false, null, kotlinx.coroutines.Dispatchers.getDefault());
        queue.enqueue(new Step("low", log, OperationStatus.SUCCESS, Operation.Priority.LOW));
        queue.enqueue(new Step("highest", log, OperationStatus.SUCCESS, Operation.Priority.HIGHEST));
        queue.enqueue(new Step("normal", log, OperationStatus.SUCCESS, Operation.Priority.NORMAL));
        queue.drain();
        // Priority outranks enqueue order: the step enqueued first runs last.
        assertEquals(Arrays.asList("highest", "normal", "low"), log);
    }

    @Test
    public void dependentWaitsForItsDependencyAndSkipsOnOtherStatus() {
        List<String> log = new ArrayList<>();
        // With true, steps run as they are enqueued, without any drain call.
        OperationQueue queue = new OperationQueue(true, null, kotlinx.coroutines.Dispatchers.getDefault());
        Step first = new Step("first", log, OperationStatus.SUCCESS, Operation.Priority.LOW);
        Step second = new Step("second", log, OperationStatus.SUCCESS, Operation.Priority.HIGHEST);
        Step never = new Step("never", log, OperationStatus.SUCCESS, Operation.Priority.HIGHEST);
        // second may run only once first has ended in SUCCESS; never needs first to end in FAILED.
        second.addDependency(first, OperationStatus.SUCCESS);
        never.addDependency(first, OperationStatus.FAILED);
        queue.enqueue(second);
        queue.enqueue(never);
        // Its dependency has not run yet, so second waits despite its HIGHEST priority.
        assertEquals(OperationStatus.NOT_READY, second.getStatus());
        queue.enqueue(first);
        // Enqueuing first runs it, then second, even though first is only LOW priority.
        assertEquals(Arrays.asList("first", "second"), log);
        // first ended in SUCCESS, not FAILED, so never stays waiting for good.
        assertEquals(OperationStatus.NOT_READY, never.getStatus());
    }

    @Test
    public void finishedOperationCannotRunAgain() {
        Step step = new Step("once", new ArrayList<>(), OperationStatus.SUCCESS, Operation.Priority.NORMAL);
        step.perform();
        // A second perform on a finished operation throws.
        assertThrows(IllegalStateException.class, step::perform);
        Step notTerminal = new Step("ready", new ArrayList<>(), OperationStatus.READY, Operation.Priority.NORMAL);
        // execute returning a non-terminal status such as READY also makes perform throw.
        assertThrows(IllegalStateException.class, notTerminal::perform);
    }

    @Test
    public void groupTakesTheFirstFailureOrCancellation() {
        List<String> log = new ArrayList<>();
        // b fails, yet c still runs (see the log); the group reports the first failure or
        // cancellation in run order.
        assertEquals(OperationStatus.FAILED, runGroup(log,
                new Step("a", log, OperationStatus.SUCCESS, Operation.Priority.HIGH),
                new Step("b", log, OperationStatus.FAILED, Operation.Priority.NORMAL),
                new Step("c", log, OperationStatus.CANCELLED, Operation.Priority.LOW)));
        assertEquals(Arrays.asList("a", "b", "c"), log);
        // d's cancellation runs before e's failure, so the group reports CANCELLED.
        assertEquals(OperationStatus.CANCELLED, runGroup(log,
                new Step("d", log, OperationStatus.CANCELLED, Operation.Priority.NORMAL),
                new Step("e", log, OperationStatus.FAILED, Operation.Priority.LOW)));
        assertEquals(OperationStatus.SUCCESS, runGroup(log,
                new Step("f", log, OperationStatus.SUCCESS, Operation.Priority.NORMAL)));
    }

    /**
     * The anonymous group's children are exactly the given steps.
     */
    private static OperationStatus runGroup(List<String> log, Operation... children) {
        GroupOperation group = new GroupOperation() {
            @Override
            protected List<Operation> createOperations() {
                return Arrays.asList(children);
            }
        };
        group.perform();
        return group.getStatus();
    }
}
