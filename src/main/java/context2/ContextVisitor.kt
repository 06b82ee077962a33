/*
 * Visitor that resolves each typed ScopedElementKey to a value of that key's type.
 */
package context2

interface ContextVisitor {
    fun <T> visit(key: ScopedElementKey<T>): T
}
