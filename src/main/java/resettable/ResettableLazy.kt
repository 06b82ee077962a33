/*
 * Computes the value at construction, not on first read, and reset() recomputes it through the
 * same provider.
 */
package resettable

open class ResettableLazy<T>(originalDataProvider: () -> T) : Resettable<T> {

    private val provider: () -> T = originalDataProvider

    override var value: T = originalDataProvider()

    override fun reset() {
        value = provider()
    }
}
