package numbers;

/**
 * Power-of-two arithmetic for sizing buffers whose index is taken with a bit mask.
 */
public final class PowerOfTwo {

    /** The largest power of two that an int holds. */
    private static final int MAX_POW2 = 1 << 30;

    private PowerOfTwo() {
    }

    /**
     * Rounds a value up to the next power of two; a power of two is returned as is, e.g. 100
     * gives 128 and 64 gives 64.
     *
     * @param value a value from 1 to {@link #MAX_POW2}
     * @return the smallest power of two that is not below the value
     * @throws IllegalArgumentException if the value is below 1 or above {@link #MAX_POW2}
     */
    public static int roundUp(final int value) {
        // Above 1 << 30 the result would be 1 << 31, which overflows to a negative int.
        if (value < 1 || value > MAX_POW2) {
            throw new IllegalArgumentException("value must be in 1.." + MAX_POW2 + ", was " + value);
        }
        // value - 1 keeps a power of two as it is: for 64, 63 has 26 leading zeros, 32 - 26 = 6, 1
        // << 6 = 64. For 1, 0 has 32, giving 1 << 0 = 1.
        return 1 << (32 - Integer.numberOfLeadingZeros(value - 1));
    }
}
