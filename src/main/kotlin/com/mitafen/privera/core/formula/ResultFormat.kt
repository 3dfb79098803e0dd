package com.mitafen.privera.core.formula

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round

/** Significant digits carried from the float. */
private const val SIGNIFICANT = 6

/** Plain positional notation is used for decimal exponents from PLAIN_LOW to PLAIN_HIGH inclusive. */
private const val PLAIN_LOW = -4
private const val PLAIN_HIGH = 14

/**
 * Format a double to [SIGNIFICANT] significant digits with trailing zeros
 * stripped (`0.1 + 0.2` shows as `0.3`, not `0.30000000000000004`); very large
 * or very small magnitudes use a mantissa and an `e` exponent. Zero shows as
 * `0`; ±Infinity and NaN format via toString.
 */
fun formatResult(value: Double): String {
    // Zero must be caught before log10, which gives -Infinity for it.
    if (value == 0.0 || !value.isFinite()) {
        return if (value == 0.0) "0" else value.toString()
    }
    val exp = floor(log10(abs(value))).toInt()
    if (exp in PLAIN_LOW..PLAIN_HIGH) {
        // 1234.5678 has exp 3, so 2 decimals: 1234.57. From exp 6 upward the count would go
        // negative, so it is held at zero.
        return plain(value, (SIGNIFICANT - 1 - exp).coerceAtLeast(0))
    }
    // Scientific: mantissa rounded to SIGNIFICANT digits; the rounding can
    // push the mantissa to 10, so carry that into the exponent.
    var ex = exp
    var mant = plain(value / 10.0.pow(ex), SIGNIFICANT - 1)
    // 9.9999996e20 gives a mantissa that rounds to 10, which is rewritten as 1e21.
    if (mant.trimStart('-') == "10") {
        ex += 1
        mant = if (value < 0) "-1" else "1"
    }
    return "${mant}e$ex"
}

/** Plain decimal of [value] rounded to [decimals] fractional digits, trailing zeros stripped, nearest-even via rint. */
private fun plain(value: Double, decimals: Int): String {
    val scaled = round(abs(value) * 10.0.pow(decimals)).toLong()
    // 0.05 with 7 decimals scales to 500000, padded to 00500000, which gives 0.05.
    val digits = scaled.toString().padStart(decimals + 1, '0')
    val whole = digits.dropLast(decimals)
    val frac = digits.takeLast(decimals).trimEnd('0')
    // A value that rounds to zero prints without a minus sign.
    val sign = if (value < 0 && scaled != 0L) "-" else ""
    return if (frac.isEmpty()) "$sign$whole" else "$sign$whole.$frac"
}
