// Stand-in for the OpenTok Android SDK's Stream (com.opentok.android): a media stream published into a session.
package com.opentok.android;

import java.util.UUID;

/**
 * A media stream published into a session by one connection.
 */
public class Stream {

    /** Whether the stream carries a camera or a shared screen. */
    public enum StreamVideoType {
        StreamVideoTypeCamera,
        StreamVideoTypeScreen
    }

    /**
     * Ids here are random UUIDs, while the service assigns the real ones.
     */
    private final String streamId = UUID.randomUUID().toString();
    private final Session session;
    private final Connection connection;
    private final String name;
    private final boolean hasAudio;
    private final boolean hasVideo;
    private final StreamVideoType videoType;

    Stream(Session session, Connection connection, String name, boolean hasAudio, boolean hasVideo,
            StreamVideoType videoType) {
        this.session = session;
        this.connection = connection;
        this.name = name;
        this.hasAudio = hasAudio;
        this.hasVideo = hasVideo;
        this.videoType = videoType;
    }

    public String getStreamId() {
        return streamId;
    }

    /** The connection of the party that publishes this stream. */
    public Connection getConnection() {
        return connection;
    }

    public Session getSession() {
        return session;
    }

    /** The name that the publisher gave the stream. */
    public String getName() {
        return name;
    }

    public boolean hasAudio() {
        return hasAudio;
    }

    public boolean hasVideo() {
        return hasVideo;
    }

    public StreamVideoType getStreamVideoType() {
        return videoType;
    }
}
