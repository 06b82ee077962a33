/*
 * List iterator over a PersistentVectorBuilder that can add, remove and set through the builder
 * while iterating. It reads from a TrieIterator over builder.root and from builder.tail, and keeps
 * its own copy of the builder's modCount. Every operation first compares that copy with the
 * builder. Each of the iterator's own changes resyncs size, modCount and the trie iterator, so the
 * iterator stays usable after its own edits.
 */
package persistent.vector

import ranges.IndexRanges

internal class PersistentVectorMutableIterator<E>(
    private val builder: PersistentVectorBuilder<E>,
    index: Int
) : PersistentVectorBaseIterator<E>(index, builder.size) {

    private var rootIterator: TrieIterator<E>? = null

    private var modCount: Int = builder.modCount

    /**
     * The value is -1 until next or previous returns an element, and again after add or remove.
     * remove and set therefore need a fresh next or previous call first.
     */
    private var lastReturnedIndex = -1

    init {
        updateRootIterator()
    }

    private fun checkForComodification() {
        if (modCount != builder.modCount) throw ConcurrentModificationException()
    }

    private fun ensureLastReturned() {
        if (lastReturnedIndex == -1) throw IllegalStateException()
    }

    private fun resetAfterModification() {
        size = builder.size
        modCount = builder.modCount
        lastReturnedIndex = -1
        updateRootIterator()
    }

    private fun updateRootIterator() {
        val builderRoot = builder.root
        // A null root means every element sits in the tail, so next and previous index the tail
        // directly.
        if (builderRoot == null) {
            rootIterator = null
            return
        }
        val shift = computeShift(builder.size)
        val rootIndex = IndexRanges.indexStart(index, shift)
        val rootSize = builder.rootSize / 5 + 1
        rootIterator.let { iterator ->
            if (iterator == null) {
                rootIterator = TrieIterator(builderRoot, rootIndex, shift, rootSize)
            } else {
                iterator.reset(builderRoot, rootIndex, shift, rootSize)
            }
        }
    }

    override fun add(element: E) {
        checkForComodification()
        builder.add(index, element)
        index += 1
        resetAfterModification()
    }

    override fun next(): E {
        checkForComodification()
        checkHasNext()
        lastReturnedIndex = index
        val iter = rootIterator
        return if (iter == null) {
            builder.tail[index++] as E
        } else {
            if (iter.hasNext()) {
                index += 1
                iter.next()
            } else {
                builder.tail[index++ - iter.position] as E
            }
        }
    }

    override fun previous(): E {
        checkForComodification()
        checkHasPrevious()
        lastReturnedIndex = index - 1
        val iter = rootIterator
        return if (iter == null) {
            builder.tail[--index] as E
        } else {
            if (index > iter.position) {
                builder.tail[--index - iter.position] as E
            } else {
                index -= 1
                iter.previous()
            }
        }
    }

    override fun remove() {
        checkForComodification()
        ensureLastReturned()
        builder.remove(lastReturnedIndex)
        // After next, the removed element lies before the cursor and later elements shift down, so
        // index steps back to the removed slot. After previous, index already equals that slot.
        if (lastReturnedIndex < index) {
            index = lastReturnedIndex
        }
        resetAfterModification()
    }

    override fun set(element: E) {
        checkForComodification()
        ensureLastReturned()
        builder[lastReturnedIndex] = element
        // set leaves the size unchanged, so only modCount and the trie iterator are refreshed, and
        // lastReturnedIndex stays valid for another set or remove.
        modCount = builder.modCount
        updateRootIterator()
    }
}
