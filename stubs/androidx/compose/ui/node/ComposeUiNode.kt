// Stands in for Jetpack Compose's ComposeUiNode (androidx.compose.ui.node), which can't load in this build.
package androidx.compose.ui.node

import androidx.compose.ui.Modifier

/**
 * A node of the UI tree that a layout emits.
 */
interface ComposeUiNode {
    /** The modifier chain that decorates this node. */
    var modifier: Modifier

    companion object {
        /** Sets a node's modifier chain. */
        val SetModifier: ComposeUiNode.(Modifier) -> Unit = { this.modifier = it }
    }
}
