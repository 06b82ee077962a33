/*
 * Wraps kotlin.math.max as a singleton two-Int function value.
 */
package context

import kotlin.math.max

object MaxFunction : (Int, Int) -> Int {
    override operator fun invoke(first: Int, second: Int): Int {
        return max(first,second)
    }

}
