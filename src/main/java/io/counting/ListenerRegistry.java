package io.counting;

import java.util.ArrayList;
import java.util.List;

/**
 * One-shot registry: the first fireSuccess or fireError wins, and later fires do nothing.
 */
class ListenerRegistry {
    private boolean closed = false;
    private ArrayList<ByteCountListener> listeners = new ArrayList<>();

    // Closes the registry and reports whether it was already closed, so listeners fire only once.
    private boolean markClosed() {
        synchronized (this) {
            boolean wasClosed = isClosed();
            if (!wasClosed) closed = true;
            return wasClosed;
        }
    }

    // Returns a copy of the registered listeners and removes them from the registry.
    private List<ByteCountListener> drainListeners() {
        // Locks the list, not this, so the closed flag and the list have separate locks.
        synchronized (listeners) {
            final var snapshot = new ArrayList<>(listeners);
            listeners.clear();
            return snapshot;
        }
    }

    /**
     * A listener added after the registry has fired is never called.
     */
    public void addListener(ByteCountListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    public boolean isClosed() {
        synchronized (this) {
            return closed;
        }
    }

    public void fireSuccess(ByteCountEvent event) {
        if (!markClosed()) {
            // Listeners run after the list lock is released.
            for (var l : drainListeners()) {
                l.onSuccess(event);
            }
        }
    }

    public void fireError(ByteCountEvent event) {
        if (!markClosed()) {
            for (var l : drainListeners()) {
                l.onError(event);
            }
        }
    }
}
