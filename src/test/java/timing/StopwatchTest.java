/*
 * Checks that Stopwatch.stop returns -1 and elapsed returns 0 whenever no start is running, both
 * before the first start and after a stop, while a running start gives non-negative values.
 */
package timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StopwatchTest {

    @Test
    public void stopWithoutARunningStartGivesMinusOneAndElapsedZero() {
        Stopwatch stopwatch = new Stopwatch();
        assertEquals(-1, stopwatch.stop());
        assertEquals(0, stopwatch.elapsed());

        stopwatch.start();
        assertTrue(stopwatch.elapsed() >= 0);
        assertTrue(stopwatch.stop() >= 0);
        // A second stop finds no running start.
        assertEquals(-1, stopwatch.stop());
        assertEquals(0, stopwatch.elapsed());
    }
}
