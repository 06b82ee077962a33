// Stands in for Jetpack Compose's composition (androidx.compose.runtime/ui), which can't load in this build.
package androidx.compose.ui.platform

import android.view.ViewGroup

/**
 * The view groups that running composable functions add their Android views to, innermost last.
 * Composable functions run on the main thread, inside [compose].
 */
internal object ViewComposition {
    private val parents = ArrayList<ViewGroup>()

    /** The view group that a composable function running now adds its views to. */
    val parent: ViewGroup
        get() = checkNotNull(parents.lastOrNull()) { "Composable functions run only inside a composition" }

    /** Runs [content] with [parent] as the view group that its composables add views to. */
    fun compose(parent: ViewGroup, content: () -> Unit) {
        parents.add(parent)
        try {
            content()
        } finally {
            parents.removeAt(parents.lastIndex)
        }
    }
}
