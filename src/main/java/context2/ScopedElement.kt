/*
 * Compose modifier element that hands itself to a ContextVisitor through accept.
 */
package context2

import androidx.compose.ui.Modifier

interface ScopedElement : Modifier.Element {
    fun accept(visitor: ContextVisitor)
}
