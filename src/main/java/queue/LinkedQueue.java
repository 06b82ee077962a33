/*
 * Unbounded linked queue in which producers append a node by atomically swapping the tail
 * reference and then linking it, while the consumer walks forward from a sentinel node. The
 * consumer reference always points at an empty sentinel, and the next element lives in the node
 * after it. poll takes that value and makes the node the new sentinel. Because offer swaps before
 * it links, poll can briefly see the tail moved with no link yet.
 */
package queue;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import collections.PollableQueue;

public final class LinkedQueue<T> implements PollableQueue<T> {
    private final AtomicReference<Node<T>> producerNode;
    private final AtomicReference<Node<T>> consumerNode;

    public LinkedQueue() {
        producerNode = new AtomicReference<>();
        consumerNode = new AtomicReference<>();
        // Both ends start at one empty node, so isEmpty holds until the first offer.
        Node<T> node = new Node<>();
        setConsumerNode(node);
        swapProducerNode(node);
    }

    @Override
    public boolean offer(final T element) {
        // Null is refused because poll returns null to mean empty.
        Objects.requireNonNull(element, "Null is not a valid element");
        Node<T> nextNode = new Node<>(element);
        // getAndSet gives each concurrent producer its own predecessor, so offers from many
        // threads chain in swap order.
        Node<T> prevProducerNode = swapProducerNode(nextNode);
        prevProducerNode.setNext(nextNode);
        return true;
    }

    @Override
    public T poll() {
        final Node<T> currConsumerNode = loadConsumerNode();
        Node<T> nextNode = currConsumerNode.getNext();

        if (nextNode != null) {
            // The value is cleared so this node, now the sentinel, keeps no reference to the
            // returned element.
            T nextValue = nextNode.takeValue();
            setConsumerNode(nextNode);
            return nextValue;
        } else if (currConsumerNode != getProducerNode()) {
            // a producer has swapped in its node but not linked it yet; wait for the link
            while ((nextNode = currConsumerNode.getNext()) == null) {}
            T nextValue = nextNode.takeValue();
            setConsumerNode(nextNode);
            return nextValue;
        } else {
            return null;
        }
    }

    Node<T> loadConsumerNode() {
        return consumerNode.get();
    }

    Node<T> getConsumerNode() {
        return this.consumerNode.get();
    }

    Node<T> getProducerNode() {
        return this.producerNode.get();
    }

    @Override
    public void clear() {
        while (poll() != null && !isEmpty()) {}
    }

    void setConsumerNode(final Node<T> consumerNode) {
        this.consumerNode.lazySet(consumerNode);
    }

    Node<T> swapProducerNode(final Node<T> producerNode) {
        return this.producerNode.getAndSet(producerNode);
    }

    @Override
    public boolean isEmpty() {
        // Equal references mean no node has been swapped in past the sentinel.
        return getConsumerNode() == getProducerNode();
    }

    /**
     * The node's own atomic referent is its next link, which stays null until a later offer links
     * it.
     */
    static final class Node<E> extends AtomicReference<Node<E>> {
        private E value;

        Node() {}

        public E takeValue() {
            final E val = getValue();
            setValue(null);
            return val;
        }

        Node(E value) {
            setValue(value);
        }

        public E getValue() {
            return value;
        }

        public Node<E> getNext() {
            return get();
        }

        public void setNext(final Node<E> next) {
            lazySet(next);
        }

        public void setValue(final E value) {
            this.value = value;
        }
    }
}
