// Stand-in for the OpenTok Android SDK's Session (com.opentok.android): a video session that connects locally, without a server or a video engine; sessions of one session id in the process meet.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A video session. The stand-in connects locally: {@link #connect} gives the local party a
 * {@link Connection}, publishing gives a publisher its {@link Stream}, and the listeners hear each
 * step on the main thread, as they would from the service. The connected sessions of one session
 * id in the process are the parties of one call: each hears the others' connections and receives
 * the streams they publish (a provider's session built in the same process joins the member's).
 */
public class Session {

    /** The session's main events. */
    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    /** Loss and return of the network connection. */
    public interface ReconnectionListener {
        void onReconnecting(Session session);

        void onReconnected(Session session);
    }

    /** Start and stop of a recording of the session. */
    public interface ArchiveListener {
        void onArchiveStarted(Session session, String id, String name);

        void onArchiveStopped(Session session, String id);
    }

    /** Other parties' connections. */
    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    /** Options of a session. */
    public static class SessionOptions {
        /** Whether video is drawn in TextureViews. */
        public boolean useTextureViews() {
            return false;
        }
    }

    /** The connected sessions of the process by session id: the parties of each call. */
    private static final Map<String, List<Session>> CALLS = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private final SessionOptions options;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();
    private Connection connection;
    private boolean paused;
    private SessionListener sessionListener;
    /**
     * The reconnection and archive listeners are kept but never called here; the SDK calls them on
     * network loss and return and on recording start and stop.
     */
    private ReconnectionListener reconnectionListener;
    private ArchiveListener archiveListener;
    private ConnectionListener connectionListener;

    /**
     * The context is ignored here.
     */
    private Session(Context context, String apiKey, String sessionId, SessionOptions options) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.options = options;
    }

    public String getSessionId() {
        return sessionId;
    }

    /** The local party's connection, or null while not connected. */
    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setReconnectionListener(ReconnectionListener listener) {
        this.reconnectionListener = listener;
    }

    public void setArchiveListener(ArchiveListener listener) {
        this.archiveListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Connects with a token. An empty token, a missing key or session id fails with
     * {@link OpentokError.ErrorCode#ConnectionFailed}; otherwise the session is connected.
     */
    public void connect(String token) {
        mainHandler.post(() -> {
            // Only empty values fail here. The service also rejects tokens it did not issue, which
            // this stub accepts.
            if (isEmpty(token) || isEmpty(apiKey) || isEmpty(sessionId)) {
                if (sessionListener != null) {
                    sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.ConnectionFailed,
                            "Invalid session credentials", new IllegalArgumentException("no token, key or session id")));
                }
                return;
            }
            // Like the service's tokens, a token may carry its party's data after "connection_data=".
            int data = token.indexOf("connection_data=");
            connection = new Connection(data < 0 ? null : java.net.URLDecoder.decode(token.substring(data + 16),
                    java.nio.charset.StandardCharsets.UTF_8));
            if (sessionListener != null) {
                sessionListener.onConnected(this);
            }
            List<Session> parties = CALLS.computeIfAbsent(sessionId, id -> new ArrayList<>());
            for (Session other : new ArrayList<>(parties)) {
                other.connectionCreated(connection);
                connectionCreated(other.connection);
                for (PublisherKit publisher : other.publishers) {
                    streamReceived(publisher.getStream());
                }
            }
            parties.add(this);
        });
    }

    /**
     * Ends the session: the published streams are destroyed, then the session listener hears
     * onDisconnected.
     */
    public void disconnect() {
        mainHandler.post(() -> {
            if (connection == null) {
                return;
            }
            for (PublisherKit publisher : new ArrayList<>(publishers)) {
                destroyStream(publisher);
            }
            subscribers.clear();
            List<Session> parties = CALLS.getOrDefault(sessionId, new ArrayList<>());
            parties.remove(this);
            for (Session other : parties) {
                if (other.connectionListener != null) {
                    other.connectionListener.onConnectionDestroyed(other, connection);
                }
            }
            connection = null;
            if (sessionListener != null) {
                sessionListener.onDisconnected(this);
            }
        });
    }

    /** Publishes the local stream: the publisher gets its stream and hears onStreamCreated. */
    public void publish(PublisherKit publisher) {
        mainHandler.post(() -> {
            if (connection == null || publisher == null || publishers.contains(publisher)) {
                return;
            }
            Stream stream = new Stream(this, connection, publisher.getName(), publisher.getPublishAudio(),
                    publisher.getPublishVideo(), Stream.StreamVideoType.StreamVideoTypeCamera);
            publishers.add(publisher);
            publisher.attach(this, stream);
            if (publisher.publisherListener != null) {
                publisher.publisherListener.onStreamCreated(publisher, stream);
            }
            for (Session other : others()) {
                other.streamReceived(stream);
            }
        });
    }

    /** Stops publishing: the publisher hears onStreamDestroyed and loses its stream. */
    public void unpublish(PublisherKit publisher) {
        mainHandler.post(() -> destroyStream(publisher));
    }

    /**
     * Subscribes to a stream: the subscriber hears onConnected, then, for a stream with video,
     * onVideoDataReceived as the first frame arrives.
     */
    public void subscribe(SubscriberKit subscriber) {
        mainHandler.post(() -> {
            if (connection == null || subscribers.contains(subscriber)) {
                return;
            }
            subscribers.add(subscriber);
            if (subscriber.subscriberListener != null) {
                subscriber.subscriberListener.onConnected(subscriber);
            }
            if (subscriber.videoListener != null && subscriber.getStream().hasVideo()) {
                subscriber.videoListener.onVideoDataReceived(subscriber);
            }
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        subscribers.remove(subscriber);
    }

    /** Pauses the session when the app goes to the background: the publishers' capturers pause. */
    public void onPause() {
        if (paused) {
            return;
        }
        paused = true;
        for (PublisherKit publisher : publishers) {
            if (publisher.getCapturer() != null) {
                publisher.getCapturer().onPause();
            }
        }
    }

    /** Resumes a paused session: the publishers' capturers resume. */
    public void onResume() {
        if (!paused) {
            return;
        }
        paused = false;
        for (PublisherKit publisher : publishers) {
            if (publisher.getCapturer() != null) {
                publisher.getCapturer().onResume();
            }
        }
    }

    private void destroyStream(PublisherKit publisher) {
        if (publisher == null || !publishers.remove(publisher)) {
            return;
        }
        Stream stream = publisher.getStream();
        publisher.attach(null, null);
        if (publisher.publisherListener != null) {
            publisher.publisherListener.onStreamDestroyed(publisher, stream);
        }
        for (Session other : others()) {
            if (other.sessionListener != null) {
                other.sessionListener.onStreamDropped(other, stream);
            }
        }
    }

    /** The other connected parties of this session's call. */
    private List<Session> others() {
        List<Session> others = new ArrayList<>(CALLS.getOrDefault(sessionId, new ArrayList<>()));
        others.remove(this);
        return others;
    }

    private void connectionCreated(Connection other) {
        if (connectionListener != null) {
            connectionListener.onConnectionCreated(this, other);
        }
    }

    private void streamReceived(Stream stream) {
        if (stream != null && sessionListener != null) {
            sessionListener.onStreamReceived(this, stream);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** Builds a session. */
    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;
        private SessionOptions options = new SessionOptions();

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Builder sessionOptions(SessionOptions options) {
            this.options = options;
            return this;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId, options);
        }
    }
}
