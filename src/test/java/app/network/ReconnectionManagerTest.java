/*
 * Checks ReconnectionManager's policy by reading its private state through reflection. The
 * reconnectFuture field stands for a scheduled reconnection: null means none is pending. The delay
 * test calls the private nextDelay on a ReconnectTask repeatedly and checks each step of the
 * back-off. The other tests feed close events and connectivity changes and look at the future
 * afterwards.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.Future;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reconnection policy: the back-off of the delays, no reconnection after a conflict, a
 * reconnection after other errors, none after a deliberate close.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconnectionManagerTest {

    private final ReconnectionManager manager = new ReconnectionManager();

    @After
    public void tearDown() {
        // Cancels any scheduled reconnection before destroy, so no task outlives the test.
        manager.cancelReconnect();
        manager.destroy();
    }

    /**
     * Reads the private field reflectively; null means no reconnection is scheduled.
     */
    private Future<?> reconnectFuture() throws Exception {
        Field field = ReconnectionManager.class.getDeclaredField("reconnectFuture");
        field.setAccessible(true);
        return (Future<?>) field.get(manager);
    }

    private static XMPPException.StreamErrorException streamError(StreamError.Condition condition) {
        return new XMPPException.StreamErrorException(
                new StreamError(condition, null, Collections.<String, String>emptyMap(), null));
    }

    @Test
    public void delaysAreTenSecondsThenGrowWithTheTasksJitter() throws Exception {
        // An inner-class instance bound to this manager, so its delays come from this manager's
        // task state.
        ReconnectionManager.ReconnectTask task = manager.new ReconnectTask();
        Method nextDelay = ReconnectionManager.ReconnectTask.class.getDeclaredMethod("nextDelay");
        nextDelay.setAccessible(true);
        Field multiplierField = ReconnectionManager.ReconnectTask.class.getDeclaredField("multiplier");
        multiplierField.setAccessible(true);
        int multiplier = multiplierField.getInt(task);
        // The multiplier is the task's jitter and lies between 5 and 15 inclusive.
        assertTrue(multiplier >= 5 && multiplier <= 15);

        // The first seven calls each give 10.
        for (int attempt = 1; attempt <= 7; attempt++) {
            assertEquals(10, nextDelay.invoke(task));
        }
        // Calls 8 to 13 give six times the multiplier: with multiplier 10, that is 60.
        for (int attempt = 8; attempt <= 13; attempt++) {
            assertEquals(multiplier * 6, nextDelay.invoke(task));
        }
        // From call 14 on the delay stays at thirty times the multiplier, 300 for multiplier 10.
        assertEquals(multiplier * 30, nextDelay.invoke(task));
        assertEquals(multiplier * 30, nextDelay.invoke(task));
    }

    @Test
    public void aConflictClosesForGoodWhileOtherErrorsStartReconnecting() throws Exception {
        // A stream conflict schedules nothing.
        manager.connectionClosedOnError(streamError(StreamError.Condition.conflict));
        assertNull(reconnectFuture());

        // Other stream errors, such as system_shutdown, schedule a reconnection.
        manager.connectionClosedOnError(streamError(StreamError.Condition.system_shutdown));
        assertNotNull(reconnectFuture());
    }

    @Test
    public void aDeliberateCloseIgnoresTheNetworkComingBack() throws Exception {
        // After a deliberate close, a network-up signal does not schedule anything.
        manager.connectionClosed();
        manager.onConnectivityChanged(true);
        assertNull(reconnectFuture());

        // An error close allows reconnection again.
        manager.connectionClosedOnError(new Exception("reset"));
        assertNotNull(reconnectFuture());
    }
}
