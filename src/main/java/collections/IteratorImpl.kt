/*
 * Open internal subclass of IteratorBase that declares no members itself.
 */
package collections

internal open class IteratorImpl : IteratorBase()
