package app.network;

import android.content.Context;

import com.quickblox.messages.services.SubscribeTaskWorker;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ReconnectionListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import java.net.InetAddress;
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
    private Context appContext;
    private ReconnectionManager reconnectionManager;
    private NetworkConnectionChecker networkChecker;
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

    /**
     * Opens the connection to the chat server at host and port, over TLS, and logs in to the
     * domain as the user. While it is open, the reconnection manager reopens it when it drops and
     * the network comes back, and the device is subscribed to the chat's pushes (once it is
     * online). An open connection is closed first.
     */
    public synchronized void login(Context context, String host, int port, String domain, String userId,
            String password) throws Exception {
        logout();
        XMPPTCPConnection opened = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setHostAddress(InetAddress.getByName(host))
                .setPort(port)
                .setXmppDomain(domain)
                .setUsernameAndPassword(userId, password)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .build());
        try {
            opened.connect();
            opened.login();
        } catch (Exception e) {
            opened.instantShutdown();
            throw e;
        }
        connection = opened;
        appContext = context.getApplicationContext();
        reconnectionManager = new ReconnectionManager();
        opened.addConnectionListener(reconnectionManager);
        networkChecker = new NetworkConnectionChecker(context);
        networkChecker.addListener(reconnectionManager);
        SubscribeTaskWorker.enqueueTask(appContext, "extraSubscribeTask");
    }

    /**
     * Closes the connection, if one is open, stops reconnecting it and unsubscribes the device from
     * the chat's pushes (once it is online).
     */
    public synchronized void logout() {
        AbstractXMPPConnection current = connection;
        if (current == null) {
            return;
        }
        connection = null;
        networkChecker.destroy();
        current.disconnect();
        reconnectionManager.destroy();
        SubscribeTaskWorker.enqueueTask(appContext, "extraUnSubscribeTask");
    }

    /** The manager of the group chat rooms of the open connection. */
    public synchronized GroupChatManager getGroupChatManager() {
        if (connection == null) {
            throw new IllegalStateException("No chat connection");
        }
        return GroupChatManager.getInstance(connection);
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
