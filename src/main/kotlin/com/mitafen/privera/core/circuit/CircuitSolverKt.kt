@file:JvmName("CircuitSolverKt")

package com.mitafen.privera.core.circuit

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.approx
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max

/** Exact decimal text, or null if it has no finite decimal form of at most 6 digits. */
fun exactText(f: Fraction): String? {
    if (f.isInteger) return if (f.negative) "−${-f.num}" else "${f.num}"
    var d = f.den
    var twos = 0
    var fives = 0
    while (d % 2L == 0L) {
        d /= 2L
        twos++
    }
    while (d % 5L == 0L) {
        d /= 5L
        fives++
    }
    // Terminates only when the denominator has no primes besides 2 and 5.
    if (d != 1L) return null
    // Digits needed = larger exponent, e.g. 3/40 = 2³·5 gives 3 digits, 0.075.
    val scale = max(twos, fives)
    return if (scale <= 6) approx(f.toDouble(), scale) else null
}

/** Exact decimal text, otherwise "num/den". */
fun inlineText(f: Fraction): String =
    exactText(f) ?: "${f.num}/${f.den}"

/** Table cell: exact text, otherwise "≈" and an approximation. */
fun tableText(f: Fraction): String =
    exactText(f) ?: "≈ ${significant(f.toDouble())}"

private fun significant(value: Double): String {
    // Zero is handled first because log10(0) is negative infinity.
    if (value == 0.0) return "0"
    val order = floor(log10(abs(value))).toInt()
    // E.g. 0.01234 has order −2, giving 4 decimals and 0.0123.
    return approx(value, (2 - order).coerceIn(0, 9))  // three significant digits
}
