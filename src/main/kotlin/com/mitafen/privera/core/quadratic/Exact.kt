package com.mitafen.privera.core.quadratic

import kotlin.math.roundToLong

// Exact integer helpers. Overflow throws rather than silently wrapping.

fun gcd(a: Long, b: Long): Long = if (b == 0L) kotlin.math.abs(a) else gcd(b, a % b)

fun lcm(a: Long, b: Long): Long = mulExact(a / gcd(a, b), b)

fun addExact(a: Long, b: Long): Long {
    val r = a + b
    // Overflow happened exactly when the result's sign differs from both operands' signs. Then
    // both xors are negative, and so is their and.
    if ((a xor r) and (b xor r) < 0) throw ArithmeticException("переполнение")
    return r
}

fun mulExact(a: Long, b: Long): Long {
    val r = a * b
    // The division test cannot see −1 × MIN_VALUE, because r / −1 wraps back to MIN_VALUE, so that
    // case is tested on its own.
    if (a != 0L && (r / a != b || (a == -1L && b == Long.MIN_VALUE))) {
        throw ArithmeticException("переполнение")
    }
    return r
}

/** Signed integer with a typographic minus, for formula text. */
fun signed(n: Long): String = if (n < 0) "−${-n}" else "$n"

/** A decimal approximation of [value] to [digits] places, with a comma as the
 *  decimal mark and trailing zeros dropped. Built on integer scaling. */
fun approx(value: Double, digits: Int = 2): String {
    var scale = 1L
    repeat(digits) { scale *= 10 }
    // The magnitude is rounded and the minus is added back last.
    val scaled = (kotlin.math.abs(value) * scale).roundToLong()
    val whole = scaled / scale
    val fraction = (scaled % scale).toString().padStart(digits, '0')
        .trimEnd('0')
    val body = if (fraction.isEmpty()) "$whole" else "$whole,$fraction"
    // There is no sign when the value rounds to zero, so −0.001 at 2 places gives "0".
    return if (value < 0 && scaled != 0L) "−$body" else body
}

/** Exact integer square root for [n] ≥ 0 (no floating-point drift). */
fun isqrt(n: Long): Long {
    // The double root may be off by one for large n, and the two loops correct it.
    var r = kotlin.math.sqrt(n.toDouble()).toLong()
    while (r * r > n) r--
    while ((r + 1) * (r + 1) <= n) r++
    return r
}
