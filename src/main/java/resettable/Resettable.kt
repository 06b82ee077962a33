/*
 * Holds a settable value plus a reset() that implementations define.
 */
package resettable

interface Resettable<T> {
    var value: T
    fun reset()
}
