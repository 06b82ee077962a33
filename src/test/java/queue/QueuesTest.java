package queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import collections.PollableQueue;

public class QueuesTest {

    /** Offers 1..count, then polls until empty and checks that they come back in order. */
    private static void assertFifo(PollableQueue<Integer> queue, int count) {
        // Everything is offered before anything is polled, so the queue holds count items at once.
        for (int i = 1; i <= count; i++) {
            assertTrue(queue.offer(i));
        }
        for (int i = 1; i <= count; i++) {
            assertEquals(Integer.valueOf(i), queue.poll());
        }
        // An empty queue hands out null instead of throwing.
        assertNull(queue.poll());
        assertTrue(queue.isEmpty());
    }

    @Test
    public void bothQueuesHandOutInOfferOrderAndRejectNull() {
        // The linked queue has no bound; the array queue of 100 holds exactly 128.
        assertFifo(new LinkedQueue<>(), 1000);
        assertFifo(new SpscArrayQueue<>(100), 128);
        assertThrows(NullPointerException.class, () -> new LinkedQueue<Integer>().offer(null));
        assertThrows(NullPointerException.class, () -> new SpscArrayQueue<Integer>(4).offer(null));
    }

    @Test
    public void arrayQueueCapacityRoundsUpToAPowerOfTwoAndFullRejects() {
        SpscArrayQueue<Integer> small = new SpscArrayQueue<>(3);
        // Capacity 3 rounds up to 4, so four offers fit.
        for (int i = 0; i < 4; i++) {
            assertTrue(small.offer(i));
        }
        // A full queue answers false rather than throwing.
        assertFalse(small.offer(4));
        // A polled slot is free again.
        assertEquals(Integer.valueOf(0), small.poll());
        // The slot freed by the poll takes the next offer.
        assertTrue(small.offer(4));

        SpscArrayQueue<Integer> large = new SpscArrayQueue<>(100);
        // 100 rounds up to 128, the next power of two.
        for (int i = 0; i < 128; i++) {
            assertTrue(large.offer(i));
        }
        assertFalse(large.offer(128));
        // A capacity of zero is refused when the queue is made.
        assertThrows(IllegalArgumentException.class, () -> new SpscArrayQueue<Integer>(0));
    }

    @Test
    public void clearEmptiesBothQueues() {
        LinkedQueue<Integer> linked = new LinkedQueue<>();
        SpscArrayQueue<Integer> array = new SpscArrayQueue<>(8);
        for (int i = 0; i < 5; i++) {
            // The results are not checked: 5 items fit in either queue.
            linked.offer(i);
            array.offer(i);
        }
        linked.clear();
        array.clear();
        assertTrue(linked.isEmpty());
        assertTrue(array.isEmpty());
        // Polling after clear gives null, as on a queue that was never filled.
        assertNull(linked.poll());
        assertNull(array.poll());
    }
}
