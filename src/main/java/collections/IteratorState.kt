/*
 * States AbstractIterator uses to track whether a next value is computed, exhausted or failed.
 */
package collections

internal enum class IteratorState {
    Ready, NotReady, Done, Failed
}
