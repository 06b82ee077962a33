package collections.immutable

/**
 * A generic immutable collection of key-value pairs.
 *
 * Implementations of this interface provide immutability for the map itself.
 * This however does not make contained elements immutable.
 * This does not guarantee immutability of the elements or their properties.
 *
 * @param K the type of keys, the map is invariant of its key type.
 * @param V the type of values, the map is covariant of its value type.
 */
interface ImmutableMap<K, out V> : Map<K, V> {
    /**
     * Create a builder of this immutable map. The builder will have the same key-value pair
     * contents of this immutable map.
     *
     * It is used to build new [ImmutableMap] instances from this map
     * by inserting more elements.
     */
    fun builder() : ImmutableMapBuilder<K, @UnsafeVariance V>

    /**
     * Changes to the builder do not affect the source map; build() produces a separate map. K
     * stays invariant because keys are taken as input by get and containsKey.
     */
    interface ImmutableMapBuilder<K, V> : MutableMap<K, V> {
        /**
         * Create an [ImmutableMap] instance containing all key-value pairs present in this builder
         */
        fun build() : ImmutableMap<K, V>
    }
}
