package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.stats.full
import com.mitafen.privera.core.stats.plural
import com.mitafen.privera.core.stats.show

/** Full decimal form of a fraction */
internal fun number(f: Fraction): String = full(f)

/** Whole number formatted without decimals */
internal fun whole(n: Long): String = Num.format(n, 0)

/** 2^n guarded against overflow */
internal fun pow2(n: Int): Long {
    // Shift counts are masked and 1 shl 63 goes negative, so anything outside 0..62 throws.
    if (n !in 0..62) throw ArithmeticException("2^$n")
    return 1L shl n
}

/** Smallest i >= 0 with 2^i >= n */
internal fun bitsFor(n: Long): Int {
    var i = 0
    // Returns 0 for n <= 1 and throws once n exceeds 2^62.
    while (pow2(i) < n) i++
    return i
}

/** Proof line relating n to 2^i */
internal fun bitsLine(n: Long, i: Int): String =
    if (pow2(i) == n) "${whole(n)} = 2^{${i}}"
    else "2^{${i - 1}} = ${whole(pow2(i - 1))} < ${whole(n)} \u2264 ${whole(pow2(i))} = 2^{${i}}"

/** Quantity with its unit; "бит" and "байт" are declined by count */
internal fun counted(f: Fraction, unit: String): String {
    val s = show(f)
    if (!f.isInteger) return "$s $unit".trimEnd()
    // Only whole values reach here, so num is the count.
    return if (unit == "бит") "$s ${plural(f.num, "бит", "бита", "бит")}"
    else if (unit == "байт") "$s ${plural(f.num, "байт", "байта", "байт")}"
    else "$s $unit".trimEnd()
}

/**
 * Integer division truncates toward zero, so this is a floor only for non-negative num over
 * positive den.
 */
internal fun floorOf(f: Fraction): Long = f.num / f.den

/**
 * For 7/2 it gives (7 + 1) / 2 = 4.
 */
internal fun ceilOf(f: Fraction): Long = (f.num + f.den - 1L) / f.den
