package collections

/**
 * Open root of the internal iterator class chain (IteratorBase, IteratorImpl); it holds no state.
 */
internal open class IteratorRoot
