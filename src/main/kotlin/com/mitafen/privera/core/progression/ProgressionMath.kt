/*
 * Helpers that turn exact Fraction results into display text and do the exact arithmetic the
 * progression solvers need. num renders a value as a terminating decimal or as p/q, and par and
 * base wrap it in parentheses when it is used as an operand or as a power base. Alongside these
 * are Russian plural selection, rounded approximations, integer powers and rational roots checked
 * exactly.
 */
package com.mitafen.privera.core.progression

import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.credit.Num
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.mulExact
import com.mitafen.privera.core.steps.FormulaLine
import kotlin.math.roundToLong

/** Десятичная запись точного дробного результата: знаменатель 2^a·5^b при max(a, b) ≤ 6 — до max(a, b) знаков, иначе p/q. */
private const val MAX_PLACES = 6

/**
 * A reduced denominator of the form 2^a·5^b terminates after max(a, b) decimals. For example, 3/8
 * gives twos = 3 and places = 3, so the scale is 1000 and 3·125 = 375 prints with 3 places as
 * 0.375.
 */
internal fun num(f: Fraction): String {
    if (f.den == 1L) return Num.format(f.num, 0)
    var d = f.den
    var twos = 0
    var fives = 0
    while (d % 2 == 0L) {
        d /= 2; twos++
    }
    while (d % 5 == 0L) {
        d /= 5; fives++
    }
    val places = maxOf(twos, fives)
    if (d == 1L && places <= MAX_PLACES) {
        try {
            // The scale is 10^places, which the stripped denominator divides exactly, so scale /
            // f.den loses nothing.
            val scale = (0 until places).fold(1L) { a, _ -> mulExact(a, 10L) }
            return Num.format(mulExact(f.num, scale / f.den), places)
        } catch (e: ArithmeticException) {
        }
    }
    // The numerator is printed unsigned, so the sign is prefixed once, using the typographic
    // minus.
    val sign = if (f.negative) "−" else ""
    return sign + Num.format(kotlin.math.abs(f.num), 0) + "/" + Num.format(f.den, 0)
}

internal fun par(f: Fraction): String = if (f.negative) "(${num(f)})" else num(f)

/**
 * Fractions and negatives get parentheses as a power base, e.g. (1/2) or (−3).
 */
internal fun base(f: Fraction): String = if (!f.negative && f.isInteger) num(f) else "(${num(f)})"

internal fun frac(n: Long): Fraction = Fraction.of(n)

/**
 * The power is computed by e repeated exact multiplications, so cost grows linearly with e.
 */
internal fun Fraction.pow(e: Long): Fraction {
    require(e >= 0)
    var r: Fraction = Fraction.ONE
    repeat(e.toInt()) { r = r * this }
    return r
}

internal fun line(step: Int, text: String) = FormulaLine(markup(text), step)

/**
 * Endings 11–14 take the "many" form even though their last digit is 1–4: 21 gives one, 12 gives
 * many, and 23 gives few.
 */
internal fun plural(n: Long, one: String, few: String, many: String) = when {
    n % 100 in 11L..14L -> many
    n % 10 == 1L -> one
    n % 10 in 2L..4L -> few
    else -> many
}


/**
 * The value is rounded to the given number of digits, then trailing zeros are dropped: 2.5 with
 * digits 2 gives 250, then 25 with p = 1.
 */
internal fun approxText(value: Double, digits: Int = 2): String {
    val k = (1..digits).fold(1L) { a, _ -> a * 10 }
    val scaled = (value * k).roundToLong()
    var p = digits
    var v = scaled
    while (p > 0 && v % 10 == 0L) {
        v /= 10; p--
    }
    return Num.format(v, p)
}

/** Рациональные корни степени e из r: при чётном e — оба знака; если корень не рационален — null. */
internal fun rationalRoots(r: Fraction, e: Long): List<Fraction>? {
    if (r.isZero) return listOf(Fraction.ZERO)
    if (e % 2 == 0L && r.negative) return emptyList()
    val p = integerRoot(kotlin.math.abs(r.num), e) ?: return null
    val q = integerRoot(r.den, e) ?: return null
    val root = Fraction.of(p, q)
    return if (e % 2 == 1L) listOf(if (r.negative) root.unaryMinus() else root)
    else listOf(root, root.unaryMinus())
}

/**
 * The floating-point guess is only approximate, so the candidates guess−1 to guess+1 are each
 * checked with exact powers. Overflow during the check yields null.
 */
private fun integerRoot(x: Long, e: Long): Long? {
    if (x <= 1) return x
    val guess = Math.pow(x.toDouble(), 1.0 / e).roundToLong()
    for (c in maxOf(1L, guess - 1)..guess + 1) {
        val ok = try {
            Fraction.of(c).pow(e) == Fraction.of(x)
        } catch (r: ArithmeticException) {
            return null
        }
        if (ok) return c
    }
    return null
}

/**
 * The epsilon keeps values such as 2.9999999999 from flooring to 2.
 */
internal fun floorOf(x: Double): Long = kotlin.math.floor(x + 1e-9).toLong()
