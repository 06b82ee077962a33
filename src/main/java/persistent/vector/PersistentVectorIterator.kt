/*
 * Iterates a persistent vector stored as a trie root followed by a tail array. It reads from the
 * TrieIterator first and from the tail once the trie iterator is exhausted.
 */
package persistent.vector

import ranges.IndexRanges

internal class PersistentVectorIterator<out T>(
    root: Array<Any?>,
    private val tail: Array<T>,
    startIndex: Int,
    size: Int,
    rootSize: Int
) : PersistentVectorBaseIterator<T>(startIndex, size) {

    private val rootIterator: TrieIterator<T>

    init {
        val shift = computeShift(size)
        val rootIndex = IndexRanges.indexStart(startIndex, shift)
        this.rootIterator = TrieIterator(root, rootIndex, shift, rootSize)
    }

    override fun next(): T {
        checkHasNext()
        return if (rootIterator.hasNext()) {
            index += 1
            rootIterator.next()
        } else {
            // index counts from the vector's start, so subtracting the trie iterator's position
            // gives the tail offset. For example, position 32 and index 33 read tail[1].
            tail[index++ - rootIterator.position]
        }
    }

    override fun previous(): T {
        checkHasPrevious()
        return if (index > rootIterator.position) {
            tail[--index - rootIterator.position]
        } else {
            index -= 1
            rootIterator.previous()
        }
    }
}
