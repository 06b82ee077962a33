// Stands in for Jetpack Compose's SkippableUpdater and Updater (androidx.compose.runtime), which can't load in this build.
package androidx.compose.runtime

/**
 * Lets composable code update [node], a node that a layout emitted.
 */
class SkippableUpdater<T>(private val node: T) {
    /** Runs [block] with an [Updater] of the node. */
    fun update(block: Updater<T>.() -> Unit) {
        Updater(node).block()
    }
}

/**
 * Applies values to [node].
 */
class Updater<T>(private val node: T) {
    /** Applies [value] to the node through [block]. */
    fun <V> set(value: V, block: T.(V) -> Unit) {
        node.block(value)
    }
}
