/*
 * Keeps an exact fraction with a positive denominator. Every operator builds its result through
 * of, which divides by the gcd and moves a negative sign from the denominator to the numerator.
 */
package com.mitafen.privera.core.redox

/**
 * Точная дробь, сокращённая на НОД; знаменатель приводится к положительному.
 */
class Ratio private constructor(val num: Long, val den: Long) {
    operator fun plus(o: Ratio) = of(num * o.den + o.num * den, den * o.den)
    operator fun minus(o: Ratio) = of(num * o.den - o.num * den, den * o.den)
    operator fun div(o: Ratio) = of(num * o.den, den * o.num)
    operator fun times(k: Long) = of(num * k, den)
    fun text(): String = if (den == 1L) "$num" else "$num/$den"
    /**
     * Comparing fields directly works because every instance is built through of.
     */
    override fun equals(other: Any?): Boolean = other is Ratio && other.num == num && other.den == den
    override fun hashCode(): Int = num.hashCode() * 31 + den.hashCode()
    companion object {
        fun of(num: Long, den: Long = 1): Ratio {
            // A zero gcd is replaced by 1, so the division below never divides by zero.
            val g = ElectronBalance.gcd(num, den).takeIf { it != 0L } ?: 1L
            val sgn = if (den < 0) -1 else 1
            return Ratio(sgn * num / g, sgn * den / g)
        }

        fun of(num: Int): Ratio = of(num.toLong(), 1)
    }
}
