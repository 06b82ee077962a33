/*
 * Measures wall-clock milliseconds from start to stop; stop returns -1 unless it follows a start,
 * and elapsed returns 0 when not running.
 */
package timing;

public class Stopwatch {
    private long startTime;
    private long stopTime;
    private State state;

    private enum State {
        STOPPED,
        STARTED
    }

    public void start() {
        state = State.STARTED;
        // Calling start again while running restarts timing from now.
        startTime = System.currentTimeMillis();
    }

    public long stop() {
        // stopTime is recorded even when stop then returns -1.
        stopTime = System.currentTimeMillis();
        if (state == State.STARTED) {
            state = State.STOPPED;
            return stopTime - startTime;
        }
        return -1;
    }

    public long elapsed() {
        if (state == State.STARTED) {
            return System.currentTimeMillis() - startTime;
        }
        return 0;
    }
}
