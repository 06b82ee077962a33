package persistent.vector

/** Number of bits of an index that each trie level consumes. */
internal const val LOG_NODE_SIZE = 5

/** Number of slots of a trie node: leaves hold this many elements. */
internal const val NODE_SIZE = 1 shl LOG_NODE_SIZE

/**
 * Returns how many of a vector's [size] elements its trie holds; the rest, the last 1 to
 * [NODE_SIZE] elements, sit in the tail. For example 70 elements keep 64 in the trie and 6 in the
 * tail, and 32 or fewer keep none in the trie.
 */
internal fun computeShift(size: Int): Int =
    if (size <= NODE_SIZE) 0 else ((size - 1) shr LOG_NODE_SIZE) shl LOG_NODE_SIZE

/**
 * Walks the [size] elements held in a vector's trie, whose full leaf arrays hang [height] levels
 * below [root] (height 1: root is the leaf). [position] is the index of the element that next
 * returns; once the trie is exhausted it equals size, where the tail starts.
 */
internal class TrieIterator<out E>(
    private var root: Array<Any?>,
    position: Int,
    private var size: Int,
    private var height: Int
) {
    var position: Int = position
        private set

    /**
     * Points this iterator at another trie, as after the builder changed its elements.
     */
    fun reset(root: Array<Any?>, position: Int, size: Int, height: Int) {
        // The position is not checked; the caller passes one in 0..size.
        this.root = root
        this.position = position
        this.size = size
        this.height = height
    }

    fun hasNext(): Boolean = position < size

    fun next(): E {
        if (!hasNext()) throw NoSuchElementException()
        return elementAt(position++)
    }

    fun previous(): E {
        // Bounded only at 0, so previous at position size reads the last trie element.
        if (position <= 0) throw NoSuchElementException()
        return elementAt(--position)
    }

    /**
     * Each level above the leaves picks its child with the next LOG_NODE_SIZE bits of the
     * index, from the highest down.
     */
    @Suppress("UNCHECKED_CAST")
    private fun elementAt(index: Int): E {
        var node = root
        // E.g. height 2: shift 5, so index 37 takes child 37 shr 5 = 1, then slot 37 and 31 = 5.
        // At height 1 the loop is skipped and root is the leaf.
        var shift = (height - 1) * LOG_NODE_SIZE
        while (shift > 0) {
            node = node[(index shr shift) and (NODE_SIZE - 1)] as Array<Any?>
            shift -= LOG_NODE_SIZE
        }
        return node[index and (NODE_SIZE - 1)] as E
    }
}
