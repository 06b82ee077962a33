// Stand-in for the OpenTok Android SDK's SubscriberKit (com.opentok.android): a subscription to another party's stream; here a plain object without media.
package com.opentok.android;

import android.content.Context;
import android.view.TextureView;
import android.view.View;
import java.util.HashMap;
import java.util.Map;

/**
 * A subscription to a stream of another party. The stand-in receives no media: it keeps its
 * listeners and style, and its session tells it when it is connected.
 */
public class SubscriberKit {

    /** Video events of the subscribed stream. */
    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    /** Connection events of the subscriber. */
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);

        void onDisconnected(SubscriberKit subscriber);

        void onError(SubscriberKit subscriber, OpentokError error);
    }

    /** Events of the stream's own connection. */
    public interface StreamListener {
        void onDisconnected(SubscriberKit subscriber);

        void onReconnected(SubscriberKit subscriber);
    }

    /** Periodic video statistics of the subscribed stream. */
    public interface VideoStatsListener {
        void onVideoStats(SubscriberKit subscriber, SubscriberVideoStats stats);
    }

    /** Periodic audio statistics of the subscribed stream. */
    public interface AudioStatsListener {
        void onAudioStats(SubscriberKit subscriber, SubscriberAudioStats stats);
    }

    /** The audio level of the subscribed stream. */
    public interface AudioLevelListener {
        void onAudioLevelUpdated(SubscriberKit subscriber, float audioLevel);
    }

    /** Audio statistics of a subscribed stream. */
    public static class SubscriberAudioStats {
        public int audioPacketsLost;
        public int audioPacketsReceived;
        public long audioBytesReceived;
        public double timeStamp;
    }

    /** Video statistics of a subscribed stream. */
    public static class SubscriberVideoStats {
        public int videoPacketsLost;
        public int videoPacketsReceived;
        public long videoBytesReceived;
        public double timeStamp;
    }

    private final Stream stream;
    private final View view;
    private final Map<String, String> style = new HashMap<>();
    SubscriberListener subscriberListener;
    VideoListener videoListener;
    /**
     * These four listeners are kept but never called here; the SDK calls the stats and level ones
     * periodically while subscribed.
     */
    private StreamListener streamListener;
    private VideoStatsListener videoStatsListener;
    private AudioStatsListener audioStatsListener;
    private AudioLevelListener audioLevelListener;

    SubscriberKit(Context context, Stream stream) {
        this.stream = stream;
        this.view = new TextureView(context);
    }

    public Stream getStream() {
        return stream;
    }

    /** The session of the subscribed stream. */
    public Session getSession() {
        return stream.getSession();
    }

    /** The view that shows the subscribed video. */
    public View getView() {
        return view;
    }

    /** Sets a renderer style, such as {@link BaseVideoRenderer#STYLE_VIDEO_SCALE}. */
    public void setStyle(String key, String value) {
        // Styles are only stored here; the SDK's renderer applies them to the view.
        style.put(key, value);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.subscriberListener = listener;
    }

    public void setStreamListener(StreamListener listener) {
        this.streamListener = listener;
    }

    public void setVideoStatsListener(VideoStatsListener listener) {
        this.videoStatsListener = listener;
    }

    public void setAudioStatsListener(AudioStatsListener listener) {
        this.audioStatsListener = listener;
    }

    public void setAudioLevelListener(AudioLevelListener listener) {
        this.audioLevelListener = listener;
    }
}
