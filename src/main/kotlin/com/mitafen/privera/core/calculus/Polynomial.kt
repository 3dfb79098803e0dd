package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece

/**
 * Многочлен с рациональными коэффициентами: coefficients[k] при x^k. Всегда нормализован
 * по правому краю (нет старших нулевых коэффициентов); нулевой многочлен — пустой список.
 */
class Polynomial private constructor(val coefficients: List<Fraction>) {

    val degree: Int get() = coefficients.size - 1
    val isZero: Boolean get() = coefficients.isEmpty()
    val isConstant: Boolean get() = degree <= 0
    /**
     * This throws on the zero polynomial, so check isZero first.
     */
    val leading: Fraction get() = coefficients.last()
    val terms: Int get() = coefficients.count { !it.isZero }

    /** Коэффициент при x^k; вне степени — ноль. */
    fun coefficient(k: Int): Fraction =
        if (k in coefficients.indices) coefficients[k] else Fraction.ZERO

    operator fun plus(o: Polynomial): Polynomial {
        val n = maxOf(coefficients.size, o.coefficients.size)
        return of(List(n) { coefficient(it) + o.coefficient(it) })
    }

    operator fun unaryMinus(): Polynomial = of(coefficients.map { -it })

    operator fun minus(o: Polynomial): Polynomial = this + (-o)

    operator fun times(o: Polynomial): Polynomial {
        // This early return is needed because degree is −1 for the zero polynomial, so two zeros
        // would request a list of size −1.
        if (isZero || o.isZero) return ZERO
        val out = MutableList(degree + o.degree + 1) { Fraction.ZERO }
        for (i in coefficients.indices) for (j in o.coefficients.indices) {
            out[i + j] = out[i + j] + coefficients[i] * o.coefficients[j]
        }
        return of(out)
    }

    operator fun times(k: Fraction): Polynomial = of(coefficients.map { it * k })

    /** Производная. */
    fun derivative(): Polynomial =
        of(coefficients.drop(1).mapIndexed { i, c -> c * Fraction.of((i + 1).toLong()) })

    /** Схема Горнера в точке x — точное рациональное значение. */
    fun valueAt(x: Fraction): Fraction =
        coefficients.foldRight(Fraction.ZERO) { c, acc -> acc * x + c }

    fun valueAt(x: Double): Double =
        coefficients.foldRight(0.0) { c, acc -> acc * x + c.toDouble() }

    /**
     * Деление столбиком: q, r такие что this = d·q + r и deg r < deg d.
     * Точно в рационалах: на каждом шаге старший коэффициент остатка делится на старший d.
     */
    fun divMod(d: Polynomial): Pair<Polynomial, Polynomial> {
        require(!d.isZero) { "деление на нулевой многочлен" }
        var r = this
        // There is one slot per quotient power. For example, degree 3 divided by degree 1 gives 3
        // slots, and there are none when this has the lower degree.
        val quotient = MutableList(maxOf(degree - d.degree + 1, 0)) { Fraction.ZERO }
        while (!r.isZero && r.degree >= d.degree) {
            val shift = r.degree - d.degree
            val c = r.leading / d.leading
            quotient[shift] = c
            // Subtracting c·x^shift·d cancels r's leading term exactly, so r's degree falls on
            // every pass and the loop ends.
            r = r - monomial(c, shift) * d
        }
        return of(quotient) to r
    }

    /** Приведённый многочлен — старший коэффициент единица. */
    fun monic(): Polynomial = if (isZero) this else this * (Fraction.ONE / leading)

    /** Натуральная степень многочлена; при n ≤ 0 — единица. */
    fun pow(n: Int): Polynomial {
        var acc = constant(Fraction.ONE)
        // A negative n repeats zero times and leaves one.
        repeat(n) { acc = acc * this }
        return acc
    }

    override fun equals(other: Any?): Boolean =
        other is Polynomial && other.coefficients == coefficients

    override fun hashCode(): Int = coefficients.hashCode()

    override fun toString(): String = pieces().joinToString("") { (it as? Piece.Sup)?.let { s -> "^${s.text}" } ?: it.text }

    companion object {
        val ZERO: Polynomial = Polynomial(emptyList())
        val X: Polynomial = Polynomial(listOf(Fraction.ZERO, Fraction.ONE))

        fun constant(c: Fraction): Polynomial = of(listOf(c))

        fun monomial(c: Fraction, k: Int): Polynomial = of(List(k) { Fraction.ZERO } + c)

        /**
         * Every construction path except ZERO and X trims trailing zeros here. equals and hashCode
         * depend on that, because equal polynomials then have equal lists.
         */
        fun of(coefficients: List<Fraction>): Polynomial =
            Polynomial(coefficients.dropLastWhile { it.isZero })

        /**
         * Arguments run from the highest power: descending(1, -2, 3) is x^2 − 2x + 3.
         */
        fun descending(vararg c: Long): Polynomial = of(c.reversed().map { Fraction.of(it) })
    }
}
