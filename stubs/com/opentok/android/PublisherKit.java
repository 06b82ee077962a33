// Stand-in for the OpenTok Android SDK's PublisherKit (com.opentok.android): the local party's outgoing stream; here a plain object without media.
package com.opentok.android;

import android.content.Context;
import android.view.TextureView;
import android.view.View;

/**
 * The local party's outgoing audio and video. The stand-in sends no media: it keeps the flags and
 * listeners and gets its {@link Stream} when a {@link Session} publishes it.
 */
public class PublisherKit {

    /** Events of the published stream. */
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    /** The level of the microphone. */
    public interface AudioLevelListener {
        void onAudioLevelUpdated(PublisherKit publisher, float audioLevel);
    }

    /** Periodic audio statistics, one entry per subscriber of the stream. */
    public interface AudioStatsListener {
        void onAudioStats(PublisherKit publisher, PublisherAudioStats[] stats);
    }

    /** Periodic video statistics, one entry per subscriber of the stream. */
    public interface VideoStatsListener {
        void onVideoStats(PublisherKit publisher, PublisherVideoStats[] stats);
    }

    /** Audio statistics of the published stream. */
    public static class PublisherAudioStats {
        public String connectionId;
        public long audioPacketsLost;
        public long audioPacketsSent;
        public long audioBytesSent;
        public double timeStamp;
    }

    /** Video statistics of the published stream. */
    public static class PublisherVideoStats {
        public String connectionId;
        public long videoPacketsLost;
        public long videoPacketsSent;
        public long videoBytesSent;
        public double timeStamp;
    }

    private final Context context;
    private final String name;
    private final BaseVideoCapturer capturer;
    private View view;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    private Stream stream;
    private Session session;
    PublisherListener publisherListener;
    /**
     * The level and stats listeners are kept but never called here; the SDK calls them
     * periodically while publishing.
     */
    private AudioLevelListener audioLevelListener;
    private AudioStatsListener audioStatsListener;
    private VideoStatsListener videoStatsListener;

    PublisherKit(Context context, String name, BaseVideoCapturer capturer, View view) {
        this.context = context;
        this.name = name;
        this.capturer = capturer;
        this.view = view;
    }

    public String getName() {
        return name;
    }

    /** The stream, once a session has published this publisher; null before and after. */
    public Stream getStream() {
        return stream;
    }

    public Session getSession() {
        return session;
    }

    /** The view that shows the local camera: the renderer's, else a TextureView made when first asked. */
    public View getView() {
        if (view == null) {
            view = new TextureView(context);
        }
        return view;
    }

    public BaseVideoCapturer getCapturer() {
        return capturer;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    /**
     * Changing this after publishing leaves the stream's hasAudio as it was here, while the SDK
     * updates the stream.
     */
    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    public void setPublishVideo(boolean publishVideo) {
        this.publishVideo = publishVideo;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
        this.audioLevelListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        this.audioStatsListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        this.videoStatsListener = listener;
    }

    /** Called by the session when it publishes (stream set) or unpublishes (null) this publisher. */
    void attach(Session session, Stream stream) {
        this.session = session;
        this.stream = stream;
    }
}
