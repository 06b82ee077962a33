/*
 * Wraps kotlin.math.min as a singleton two-Int function value.
 */
package context

import kotlin.math.min

object MinFunction : (Int, Int) -> Int {
    override operator fun invoke(first: Int, second: Int): Int {
        return min(first,second)
    }

}
