/*
 * Keeps a time-ordered list of horizontal touch samples and derives a fling speed from it. Each
 * DOWN or MOVE event appends a sample, and every new sample notifies the listener. Any other
 * action clears the list. trimOldSamples drops samples older than 100 ms from the head, so the
 * speed covers only the recent part of the gesture.
 */
package app.ui;

import android.view.MotionEvent;

import java.util.LinkedList;

public final class FlingVelocityTracker {
    public float x;
    public float y;
    public long timestamp;

    /**
     * The timestamp is wall-clock milliseconds, which trimOldSamples compares against.
     */
    public FlingVelocityTracker(float x, float y, SampleListener listener) {
        this.x = x;
        this.y = y;
        this.timestamp = System.currentTimeMillis();

        listener.onSampleAdded();
    }

    public static Float calculateVelocity(MotionEvent event, LinkedList<FlingVelocityTracker> samples, SampleListener listener, float duration) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // x comes from the raw screen coordinate, while y comes from the view-relative
                // coordinate.
                samples.add(new FlingVelocityTracker(event.getRawX(), event.getY(), listener));
                break;
            case MotionEvent.ACTION_MOVE:
                samples.add(new FlingVelocityTracker(event.getRawX(), event.getY(), listener));
                break;
            default:
                samples.clear();
                break;
        }

        // At least two samples are needed to get a distance, so a single DOWN yields null.
        if (samples.size() < 2) return null;
        int samplesCount = samples.size();

        float firstX = samples.peekFirst().x;
        float lastX = samples.peekLast().x;

        float x1 = firstX;
        float x2 = lastX;
        @SuppressWarnings("UnnecessaryLocalVariable") float y1 = x1;

        // a change of direction between the last two samples discards the gesture
        boolean isDraggingRight = x2 > x1;
        // Example: samples at x = 100, 140, 130. The whole gesture moves right, but the last step
        // moves left, so the list is cleared. A last step of zero length also counts as a change
        // whenever the gesture overall moves right.
        if (isDraggingRight != lastX > samples.get(samplesCount - 2).x) {
            samples.clear();
            return null;
        }

        // Distance from the first to the last sample, divided by duration, times 5. Example: 100
        // to 160 over a duration of 100 gives 60 / 100 × 5 = 3.0.
        return ((x2 - y1) / duration) * 5.0f;
    }

    public static void trimOldSamples(LinkedList<FlingVelocityTracker> samples) {
        // Samples are appended in time order, so removal can stop at the first one that is recent
        // enough.
        long cutoff = System.currentTimeMillis() - 100;
        long current_time;
        while (!samples.isEmpty()) {
            if (samples.peekFirst() == null) break;
            current_time = samples.peekFirst().timestamp;
            if (current_time < cutoff) samples.poll();
            else break;
        }
    }

    public interface SampleListener {
        void onSampleAdded();
    }
}
