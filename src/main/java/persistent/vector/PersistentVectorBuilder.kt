package persistent.vector

/**
 * Mutable list of elements laid out as a persistent vector holds them: the last 1 to NODE_SIZE
 * elements in [tail], the ones before in the trie under [root]. Each change lays the elements
 * out afresh, so iterators over an older layout keep reading the old arrays.
 */
internal class PersistentVectorBuilder<E> {
    /**
     * Top node of the trie, or null while every element fits in the tail.
     */
    var root: Array<Any?>? = null
        private set

    /**
     * Bit shift of the trie's top level: 0 when root is itself a leaf, LOG_NODE_SIZE more for
     * each level above, so rootSize / LOG_NODE_SIZE + 1 is the trie's height.
     */
    var rootSize: Int = 0
        private set

    var tail: Array<Any?> = arrayOfNulls(0)
        private set

    var size: Int = 0
        private set

    /**
     * Counts the changes made, so iterators can tell that the elements changed under them.
     */
    var modCount: Int = 0
        private set

    /**
     * Inserts [element] at [index] (0..size), moving the later elements up by one.
     */
    fun add(index: Int, element: E) = change { it.add(index, element) }

    /**
     * Removes the element at [index] and returns it.
     */
    @Suppress("UNCHECKED_CAST")
    fun remove(index: Int): E {
        var removed: Any? = null
        change { removed = it.removeAt(index) }
        return removed as E
    }

    /**
     * Replaces the element at [index] and returns the previous one.
     */
    @Suppress("UNCHECKED_CAST")
    operator fun set(index: Int, element: E): E {
        var previous: Any? = null
        change { previous = it.set(index, element) }
        return previous as E
    }

    /**
     * Applies [edit] to the elements in order (an invalid index throws before anything changes),
     * then splits them into trie and tail again and counts the change.
     */
    private fun change(edit: (MutableList<Any?>) -> Unit) {
        // Every change copies all elements out and back, so it costs O(size) however small the
        // edit.
        val elements = ArrayList<Any?>(size + 1)
        // Trie elements first, then the tail, which keeps the list order.
        root?.let { addLeaves(it, rootSize, elements) }
        elements.addAll(tail)
        edit(elements)

        size = elements.size
        val trieSize = computeShift(size)
        // Copies into a new array, so the tail never shares storage with elements. With 0 elements
        // the tail is empty and root is null, as at the start.
        tail = elements.subList(trieSize, size).toTypedArray()
        if (trieSize == 0) {
            root = null
            rootSize = 0
        } else {
            // Leaves of NODE_SIZE elements, then parents of up to NODE_SIZE nodes until one is left.
            var nodes: List<Array<Any?>> = elements.subList(0, trieSize).chunked(NODE_SIZE) { it.toTypedArray() }
            var shift = 0
            // E.g. 70 elements: 64 in the trie make 2 leaves, then one root over them, shift 5.
            // With 33, the single leaf skips the loop and is the root, shift 0.
            while (nodes.size > 1) {
                nodes = nodes.chunked(NODE_SIZE) { it.toTypedArray<Any?>() }
                shift += LOG_NODE_SIZE
            }
            root = nodes[0]
            rootSize = shift
        }
        // Counted even when the edit leaves the elements equal.
        modCount++
    }

    /** Adds the leaf elements under [node], whose level has the given [shift], in order. */
    private fun addLeaves(node: Array<Any?>, shift: Int, out: MutableList<Any?>) {
        if (shift == 0) {
            out.addAll(node)
        } else {
            @Suppress("UNCHECKED_CAST")
            node.forEach { addLeaves(it as Array<Any?>, shift - LOG_NODE_SIZE, out) }
        }
    }
}
