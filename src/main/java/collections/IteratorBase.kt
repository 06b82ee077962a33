/*
 * Open internal subclass of IteratorRoot that adds no members of its own.
 */
package collections

internal open class IteratorBase : IteratorRoot()
