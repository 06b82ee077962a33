package context2

/**
 * Names a value that a [ContextVisitor] looks up; each instance is a key of its own (compared by
 * identity), and [T] is the type of the value it names.
 */
class ScopedElementKey<T>
