package app.util2

/**
 * Returns the last element of the progression that starts at the receiver, runs towards [end]
 * and advances by [step].
 */
fun Int.coerceInStep(end: Int, step: Int): Int =
    when {
        // For example, 0.coerceInStep(10, 3) gets a distance of 1 and returns 9, the last of 0, 3,
        // 6, 9. A start at or past end returns end.
        step > 0 -> if (this < end) end - stepDistance(end, this, step) else end
        // For example, 10.coerceInStep(0, -3) returns 1, the last of 10, 7, 4, 1.
        step < 0 -> if (this > end) end + stepDistance(this, end, -step) else end
        else -> throw IllegalArgumentException("Step is zero.")
    }


/**
 * Returns the last element of the progression that starts at the receiver, runs towards [end]
 * and advances by [step].
 */
fun Long.coerceInStep(end: Long, step: Long): Long =
    when {
        step > 0 -> if (this < end) end - stepDistanceLong(end, this, step) else end
        step < 0 -> if (this > end) end + stepDistanceLong(this, end, -step) else end
        else -> throw IllegalArgumentException("Step is zero.")
    }

/** Difference of [a] and [b] taken modulo [modulus]. */
private fun stepDistance(a: Int, b: Int, modulus: Int): Int {
    val value1 = floorMod(a, modulus)
    val value2 = floorMod(b, modulus)
    var value3 = value1 - value2
    value3 = floorMod(value3, modulus)
    return value3
}

/** Difference of [a] and [b] taken modulo [modulus]. */
private fun stepDistanceLong(a: Long, b: Long, modulus: Long): Long {
    val value1 = floorModLong(a, modulus)
    val value2 = floorModLong(b, modulus)
    var value3 = value1 - value2
    value3 = floorModLong(value3, modulus)
    return value3
}

/** Computes the floor-modulo defined by the expression `x - other * floor(x / other)`, where
 * [other] is the reference modulus. */
private fun floorMod(x: Int, other: Int): Int {
    // Kotlin's % keeps the sign of x. Adding other maps a negative remainder into range: -7 % 3 =
    // -1, which becomes 2.
    val result = x % other
    return when {
        result < 0 -> result + other
        else -> result
    }
}

/** Computes the floor-modulo defined by the expression `x - other * floor(x / other)`, where
 * [other] is the reference modulus. */
private fun floorModLong(x: Long, other: Long): Long {
    val result = x % other
    return when {
        result < 0 -> result + other
        else -> result
    }
}
