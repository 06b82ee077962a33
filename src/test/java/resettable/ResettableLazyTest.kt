package resettable

import org.junit.Assert.assertEquals
import org.junit.Test

class ResettableLazyTest {

    @Test
    fun providerRunsAtConstructionAndOnEachReset() {
        var calls = 0
        // The provider already runs when the lazy is made; reading does not run it again.
        val lazy = ResettableLazy { ++calls }
        assertEquals(1, lazy.value)
        assertEquals(1, lazy.value)

        // A set value is kept without calling the provider.
        lazy.value = 42
        assertEquals(42, lazy.value)

        // reset runs the provider at once: the next read gives 2 with no further call.
        lazy.reset()
        assertEquals(2, lazy.value)
        assertEquals(2, calls)
    }
}
