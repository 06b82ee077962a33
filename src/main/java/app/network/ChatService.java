package app.network;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ReconnectionListener;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The chat service of this app: one XMPP connection, whether it may be reopened after it drops,
 * and the listeners that hear about reconnection attempts.
 */
public class ChatService {

    private static ChatService instance;

    private AbstractXMPPConnection connection;
    private boolean reconnectionAllowed = true;
    private final Set<ReconnectionListener> connectionListeners = new CopyOnWriteArraySet<>();

    private ChatService() {
    }

    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    /** True while the connection is open and authenticated. */
    public boolean isLoggedIn() {
        AbstractXMPPConnection current = connection;
        return current != null && current.isAuthenticated();
    }

    public boolean isReconnectionAllowed() {
        return reconnectionAllowed;
    }

    /** A read-only view of the listeners of reconnection attempts. */
    public Collection<ReconnectionListener> getConnectionListeners() {
        return Collections.unmodifiableCollection(connectionListeners);
    }

    /**
     * Opens the connection again and logs in with the credentials it was opened with.
     *
     * @throws IllegalStateException when no connection was ever opened
     */
    public void reconnect() throws Exception {
        AbstractXMPPConnection current = connection;
        if (current == null) {
            throw new IllegalStateException("No chat connection to reopen");
        }
        if (!current.isConnected()) {
            current.connect();
        }
        if (!current.isAuthenticated()) {
            current.login();
        }
    }
}
