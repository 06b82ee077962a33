package collections;

/**
 * A queue that takes elements at one end and hands them out in the same order at the other,
 * without blocking either side.
 *
 * @param <T> the type of the elements
 */
public interface PollableQueue<T> {

    /**
     * Adds an element at the tail of the queue.
     *
     * @param element the element to add, never null
     * @return true if the element was added, false if the queue had no room for it
     */
    boolean offer(T element);

    /**
     * Removes and returns the element at the head of the queue.
     *
     * @return the head element, or null when the queue is empty
     */
    T poll();

    /**
     * Removes every element that the queue holds.
     */
    void clear();

    /**
     * @return true when the queue holds no element
     */
    boolean isEmpty();
}
