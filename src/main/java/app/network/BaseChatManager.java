package app.network;

import org.jivesoftware.smack.XMPPConnection;

import java.lang.ref.WeakReference;

/**
 * Base of the managers that work on one XMPP connection. The connection is held weakly, so a
 * manager does not keep a closed connection alive.
 */
public abstract class BaseChatManager {

    /**
     * Only this weak reference is kept, so callers of getConnection must handle null.
     */
    private final WeakReference<XMPPConnection> connection;

    protected BaseChatManager(XMPPConnection connection) {
        this.connection = new WeakReference<>(connection);
    }

    /** The connection of this manager, or null once it has been collected. */
    protected XMPPConnection getConnection() {
        return connection.get();
    }
}
