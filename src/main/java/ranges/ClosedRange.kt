/*
 * Marks a range with both bounds inclusive; it adds no members.
 */
package ranges

public interface ClosedRange<T : Comparable<T>> : ClosedRangeBounds<T>
