/*
 * Throttles the room's audio and video stats callbacks, forwards the samples it keeps to a
 * VideoStatsCollector, and turns the collector's summaries into one event map per stream in
 * getEvents. The collector reports through its listener, which replaces the snapshot; getEvents
 * stops every stream, asks for a publish, then reads whatever snapshot was last stored.
 */
package app.videoroom;

import android.os.SystemClock;

import com.opentok.android.PublisherKit;
import com.opentok.android.SubscriberKit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.stats.VideoStatsCollector;
import model.BitrateSummary;
import model.StatsListener;
import model.StreamStatsSummary;

/**
 * Keeps the bitrate statistics of the video room's streams, taking at most one stats sample per
 * stream and medium every report interval (every sample when the interval is 0), and hands them
 * over as one event per stream when the room ends.
 */
final class StatsReporter implements EventBatch {

    /**
     * Minimum gap in ms between kept samples of one stream and medium.
     */
    private final long reportInterval;
    private final Map<String, Long> lastSample = new HashMap<>();
    private Map<String, StreamStatsSummary> snapshot = new HashMap<>();
    /**
     * Log events are discarded; each stats delivery replaces the whole snapshot rather than
     * merging into it.
     */
    private final VideoStatsCollector collector = new VideoStatsCollector(new StatsListener() {
        @Override
        public void onLogEvent(Map<String, String> attributes) {
        }

        @Override
        public void onStreamStats(Map<String, StreamStatsSummary> stats) {
            snapshot = stats;
        }
    });

    StatsReporter(long reportInterval) {
        this.reportInterval = reportInterval;
    }

    void attachPublisher(PublisherKit publisher) {
        collector.addPublisher(publisher);
    }

    void addSubscriber(SubscriberKit subscriber) {
        collector.addSubscriber(subscriber);
    }

    void removeStream(String streamId) {
        collector.stopStream(streamId);
    }

    void publisherAudioStats(PublisherKit publisher, PublisherKit.PublisherAudioStats[] stats) {
        // Samples that arrive while the publisher has no stream are dropped without touching the
        // throttle.
        if (publisher.getStream() != null && due(publisher.getStream().getStreamId() + "/audio")) {
            collector.onPublisherAudioStats(publisher, stats);
        }
    }

    void publisherVideoStats(PublisherKit publisher, PublisherKit.PublisherVideoStats[] stats) {
        if (publisher.getStream() != null && due(publisher.getStream().getStreamId() + "/video")) {
            collector.onPublisherVideoStats(publisher, stats);
        }
    }

    void subscriberAudioStats(SubscriberKit subscriber, SubscriberKit.SubscriberAudioStats stats) {
        if (due(subscriber.getStream().getStreamId() + "/audio")) {
            collector.onSubscriberAudioStats(subscriber, stats);
        }
    }

    void subscriberVideoStats(SubscriberKit subscriber, SubscriberKit.SubscriberVideoStats stats) {
        if (due(subscriber.getStream().getStreamId() + "/video")) {
            collector.onSubscriberVideoStats(subscriber, stats);
        }
    }

    /**
     * Stops every stream and returns one "STREAM_STATS" event per stream with its times and
     * bitrates.
     */
    @Override
    public List<HashMap<String, Object>> getEvents() {
        // When nothing was ever stored in the snapshot the list is empty.
        collector.stopAll();
        collector.publish();
        List<HashMap<String, Object>> events = new ArrayList<>();
        for (Map.Entry<String, StreamStatsSummary> entry : snapshot.entrySet()) {
            StreamStatsSummary summary = entry.getValue();
            HashMap<String, Object> event = new HashMap<>();
            event.put("log_status_cd", "STREAM_STATS");
            event.put("stream_id", entry.getKey());
            event.put("connection_id", summary.getConnectionId());
            event.put("attendee_id", summary.getAttendeeId());
            event.put("start_time", summary.getStartTime().getTime());
            // end_time is left out when the summary has none.
            if (summary.getEndTime() != null) {
                event.put("end_time", summary.getEndTime().getTime());
            }
            putBitrates(event, "audio", summary.getAudio());
            putBitrates(event, "video", summary.getVideo());
            events.add(event);
        }
        return events;
    }

    /**
     * Writes four keys per medium, for example audio_bitrate_min, audio_bitrate_max,
     * audio_bitrate_avg and audio_samples.
     */
    private static void putBitrates(HashMap<String, Object> event, String medium, BitrateSummary bitrates) {
        event.put(medium + "_bitrate_min", bitrates.getMinBitrate());
        event.put(medium + "_bitrate_max", bitrates.getMaxBitrate());
        event.put(medium + "_bitrate_avg", bitrates.getAverageBitrate());
        event.put(medium + "_samples", bitrates.getSampleCount());
    }

    /**
     * With an interval of 5000, samples at 10000, 12000 and 15000 are kept, skipped and kept,
     * since 15000 - 10000 is not below 5000; a skipped sample leaves the stored time unchanged.
     * With 0 the test never holds and every sample is kept.
     */
    private boolean due(String key) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastSample.get(key);
        if (last != null && now - last < reportInterval) {
            return false;
        }
        lastSample.put(key, now);
        return true;
    }
}
