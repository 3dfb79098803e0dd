package com.mitafen.privera.core.quadratic

import kotlin.math.sign
import kotlin.ranges.coerceAtLeast

/** An exact rational, always reduced, always with a positive denominator. */
data class Fraction(val num: Long, val den: Long) : Comparable<Fraction> {
    init {
        // The invariant is established by [of]; the constructor only checks it.
        require(den > 0 && gcd(num, den) == 1L) { "дробь не нормализована: $num/$den" }
    }

    operator fun plus(o: Fraction) = of(
        addExact(mulExact(num, o.den), mulExact(o.num, den)),
        mulExact(den, o.den),
    )

    operator fun minus(o: Fraction) = this + (-o)

    /**
     * Negation keeps the reduced form, so there is no need to go through of().
     */
    operator fun unaryMinus() = Fraction(-num, den)

    operator fun times(o: Fraction) = of(mulExact(num, o.num), mulExact(den, o.den))

    operator fun div(o: Fraction): Fraction {
        require(o.num != 0L) { "деление на ноль" }
        return of(mulExact(num, o.den), mulExact(den, o.num))
    }

    /**
     * The sign of the exact difference; the subtraction throws on overflow.
     */
    override fun compareTo(other: Fraction): Int =
        (this - other).num.sign

    val isInteger get() = den == 1L

    val isZero get() = num == 0L

    val negative get() = num < 0

    fun toDouble() = num.toDouble() / den

    /** `−3`, `1/2` — the plain inline form. */
    fun text(): String = if (den == 1L) "${signed(num)}" else "${signed(num)}/$den"

    /** The same value, bracketed when negative. */
    fun paren(): String = if (negative) "(${text()})" else text()

    /**
     * A finite decimal when the denominator divides a power of ten and the value
     * is exact to three places — "0,5", not "1/2" — else null (the exact fraction
     * stands).
     */
    fun decimal(): String? {
        if (den == 1L) return null
        // Strips factors 2 and 5; only such denominators end as 1. For example, 40 → 5 → 1, while
        // 6 → 3 is rejected.
        var d = den
        while (d % 2 == 0L) d /= 2
        while (d % 5 == 0L) d /= 5
        if (d != 1L) return null
        val value = toDouble()
        // 1/16 = 0,0625 rounds to "0,063" at three places, fails the check below and keeps its
        // fraction form.
        val text = approx(value, 3)
        // Only stand in for the fraction where the decimal is faithful.
        return if (kotlin.math.abs(text.replace(',', '.').replace('−', '-').toDouble() - value) < 1e-12) {
            text
        } else {
            null
        }
    }

    companion object {
        val ZERO = Fraction(0, 1)
        val ONE = Fraction(1, 1)

        fun of(n: Long) = Fraction(n, 1)

        fun of(n: Int) = of(n.toLong())

        fun of(num: Long, den: Long): Fraction {
            require(den != 0L) { "знаменатель ноль" }
            val g = gcd(num, den).coerceAtLeast(1L)
            // Moves the sign onto the numerator, so of(3, −6) gives −1/2 and of(0, 5) gives 0/1.
            val sign = if (den < 0) -1 else 1
            return Fraction(sign * num / g, sign * den / g)
        }
    }
}
