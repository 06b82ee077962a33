/*
 * Bounded ring-buffer queue stored in its own atomic array, where a null slot is free and a set
 * slot holds an element. offer writes at producerIndex and poll reads at consumerIndex, each
 * masked into the array. Neither index is updated atomically against a second caller on the same
 * side. offer caches a limit from a look-ahead check so that most calls skip reading the slot.
 */
package queue;

import numbers.PowerOfTwo;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;

import collections.PollableQueue;

public final class SpscArrayQueue<E> extends AtomicReferenceArray<E> implements PollableQueue<E> {
    private final static Integer maxLookaheadStep;
    long producerLimit;
    final int mask;
    final AtomicLong producerIndex;
    final AtomicLong consumerIndex;
    final int lookAheadStep;

    static {
        // The look-ahead cap comes from a system property and defaults to 4096.
        maxLookaheadStep = Integer.getInteger("jctools.spsc.max.lookahead.step", 4096);
    }

    public SpscArrayQueue(int capacity) {
        super(PowerOfTwo.roundUp(capacity));
        this.mask = length() - 1;
        this.producerIndex = new AtomicLong();
        this.consumerIndex = new AtomicLong();
        // This uses the requested capacity, not the rounded length; with capacity 16 the step is
        // 4.
        lookAheadStep = Math.min(capacity / 4, maxLookaheadStep);
    }

    @Override
    public boolean offer(final E e) {
        Objects.requireNonNull(e, "Null is not a valid element");
        final int mask = this.mask;
        final long producerIndex = this.producerIndex.get();
        int offset = calcIndex(producerIndex, mask);
        // Below producerLimit the slot is known free, since poll empties slots in index order.
        if (producerIndex >= this.producerLimit) {
            // look ahead to find free space; fall back to checking only the current slot
            long lookAheadElementIndex = producerIndex + lookAheadStep;
            if (elementAt(calcIndex(lookAheadElementIndex, mask)) == null) {
                this.producerLimit = lookAheadElementIndex;
            } else if (elementAt(offset) != null) {
                return false;
            }
        }
        setElement(offset, e);
        setProducerIndex(producerIndex + 1);
        return true;
    }

    @Override
    public E poll() {
        final long consumerIndex = this.consumerIndex.get();
        final int offset = toIndex(consumerIndex);
        final E e = elementAt(offset);
        // A null slot is how poll detects an empty queue; the indices are not compared.
        if (null == e) {
            return null;
        }
        setConsumerIndex(consumerIndex + 1);
        setElement(offset, null);
        return e;
    }

    int toIndex(long index) {
        // With mask 15, index 18 maps to slot 2; the cast keeps the low bits before masking.
        return (int) index & mask;
    }

    int calcIndex(long producerIndex, int mask) {
        return (int) producerIndex & mask;
    }

    E elementAt(int offset) {
        return get(offset);
    }

    @Override
    public void clear() {
        while (poll() != null || !isEmpty()) {}
    }

    void setConsumerIndex(long index) {
        consumerIndex.lazySet(index);
    }

    void setElement(int offset, E e) {
        lazySet(offset, e);
    }

    void setProducerIndex(long index) {
        producerIndex.lazySet(index);
    }

    @Override
    public boolean isEmpty() {
        return this.producerIndex.get() == this.consumerIndex.get();
    }
}
