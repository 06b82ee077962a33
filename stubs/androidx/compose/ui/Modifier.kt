// Stands in for Jetpack Compose's Modifier (androidx.compose.ui), which can't load in this build.
package androidx.compose.ui

/**
 * An ordered chain of [Element]s that decorate a layout; the companion object is the empty chain.
 */
interface Modifier {
    /** The elements of this chain, outermost first. */
    val elements: List<Element>

    /** A chain of this modifier's elements followed by those of [other]. */
    infix fun then(other: Modifier): Modifier =
        if (other === Modifier) this else CombinedModifier(elements + other.elements)

    /**
     * One link of a modifier chain; on its own it is a chain of itself.
     */
    interface Element : Modifier {
        override val elements: List<Element>
            get() = listOf(this)
    }

    /**
     * The empty chain, from which chains are built.
     */
    companion object : Modifier {
        override val elements: List<Element>
            get() = emptyList()

        override infix fun then(other: Modifier): Modifier = other
    }
}

/** A chain of two or more elements. */
private class CombinedModifier(override val elements: List<Modifier.Element>) : Modifier
