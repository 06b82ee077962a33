/*
 * Keeps retrying the chat connection through ChatService on one background thread after an error
 * close or when the network comes back. Each trigger cancels the pending task and submits a new
 * ReconnectTask. The task counts down one second at a time, reports the remaining seconds to
 * ReconnectionListeners, and stops once the service is logged in, the connection was closed
 * normally, reconnection is disallowed, or it is interrupted.
 */
package app.network;

import java.util.Collection;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.util.DebugLog;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/**
 * This class is responsible for automatic reconnecting on client side.
 */
public class ReconnectionManager extends AbstractConnectionListener implements NetworkConnectionChecker.NetworkListener {
    private Future<?> reconnectFuture;
    /**
     * With one thread, a newly submitted task waits until a cancelled one has returned, so two
     * reconnect loops never run at once.
     */
    private ExecutorService executor;

    /**
     * Set by a normal close and cleared by an error close; while true, shouldReconnect is false.
     */
    private boolean closed;

    ReconnectionManager() {
        closed = false;
        executor = Executors.newSingleThreadExecutor();
    }

    private boolean shouldReconnect() {
        ChatService chatService = ChatService.getInstance();

        return !closed
                && !chatService.isLoggedIn()
                && chatService.isReconnectionAllowed();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        DebugLog.logDebug("connectivityChanged to " + isConnected);

        // Only gaining a network starts a reconnect; losing one does nothing here.
        if (shouldReconnect() && isConnected) {
            cancelReconnect();
            startReconnect();
        }
    }

    @Override
    public void connectionClosed() {
        this.closed = true;
    }

    @Override
    public void connectionClosedOnError(Exception e) {
        // An error close re-enables reconnection, even after an earlier normal close.
        this.closed = false;

        // We disable automatic reconnect on conflict close
        if (e instanceof XMPPException.StreamErrorException) {
            XMPPException.StreamErrorException xmppEx = (XMPPException.StreamErrorException) e;
            StreamError streamError = xmppEx.getStreamError();

            // A conflict close returns without cancelling or starting any task.
            if (StreamError.Condition.conflict == streamError.getCondition()) {
                return;
            }
        }

        if (shouldReconnect()) {
            cancelReconnect();
            startReconnect();
        }
    }

    protected void notifyReconnecting(int  time) {
        if (shouldReconnect()) {
            Collection<ReconnectionListener> connectionListeners = ChatService.getInstance().getConnectionListeners();
            for (ReconnectionListener listener : connectionListeners) {
                listener.reconnectingIn(time);
            }
        }
    }

    protected void notifyReconnectionFailed(Exception e) {
        // Only isReconnectionAllowed is checked, not closed or login state, so failures are still
        // reported after a normal close.
        if (ChatService.getInstance().isReconnectionAllowed()) {
            Collection<ReconnectionListener> connectionListeners = ChatService.getInstance().getConnectionListeners();
            for (ReconnectionListener listener : connectionListeners) {
                listener.reconnectionFailed(e);
            }
        }
    }

    protected synchronized void startReconnect() {
        reconnectFuture = executor.submit(new ReconnectTask());
    }

    synchronized void cancelReconnect() {
        if (reconnectFuture != null) {
            // Passing true interrupts a running task, and its loops end on the interrupt flag.
            reconnectFuture.cancel(true);
        }
    }

    class ReconnectTask implements Runnable {
        public static final int SECONDS_IN_1_SECOND = 1;
        private int multiplier;
        private int attempts;

        ReconnectTask() {
            attempts = 0;
            // Gives a multiplier from 5 to 15 inclusive.
            multiplier = new Random().nextInt(11) + 5;
        }

        /**
         * Attempts 1 to 7 wait 10 seconds; 8 to 13 wait multiplier times 6, for example 30 seconds
         * with multiplier 5 or 90 with 15; from 14 on, multiplier times 30, so 150 to 450 seconds.
         */
        private int nextDelay() {
            attempts++;
            if (attempts > 13) {
                return (multiplier * 6 * 5);
            }
            if (attempts > 7) {
                return multiplier * 6;
            }

            return 10;
        }

        @Override
        public void run() {
            DebugLog.logDebug("Starting reconnect");

            while (shouldReconnect() && !Thread.currentThread().isInterrupted()) {
                int remainingSeconds = nextDelay();
                // Counting down in one-second steps notices cancellation or login within a second
                // and reports 9, 8 down to 0 for a 10-second delay.
                while (shouldReconnect() && remainingSeconds > 0 && !Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(1000);

                        remainingSeconds -= SECONDS_IN_1_SECOND;
                        notifyReconnecting(remainingSeconds);
                    } catch (InterruptedException e) {
                        // Sleep clears the interrupt flag when it throws, so it is set again here
                        // to end both loops and reach the return below.
                        Thread.currentThread().interrupt();
                        notifyReconnectionFailed(e);
                    }
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }

                try {
                    // Checked again because login or a close may have happened during the wait.
                    if (shouldReconnect()) {
                        ChatService.getInstance().reconnect();
                    }
                } catch (Exception e) {
                    // A failed attempt keeps the loop going, and the next delay grows with the
                    // attempt count.
                    notifyReconnectionFailed(e);
                }
            }
        }
    }

    public void destroy() {
        DebugLog.logDebug("QBReconnectionManager destroy");

        // Shutdown rejects new tasks but does not interrupt a task that is already running.
        executor.shutdown();
    }
}
