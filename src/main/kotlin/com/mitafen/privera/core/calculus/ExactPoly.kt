package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/**
 * Многочлен со строгими коэффициентами [Exact] в порядке старшинства `[c0, c1, …]`.
 */
class ExactPoly(coefficients: List<Exact>) {

    companion object {
        /**
         * Empty list gives degree -1 and isZero true.
         */
        val ZERO = ExactPoly(emptyList())

        /** Лифт рационального многочлена: каждый коэффициент строго. */
        fun of(p: Polynomial): ExactPoly = ExactPoly(p.coefficients.map { Exact.of(it) })
    }

    /** Коэффициенты, младшая степень первой; ведущие нулевые отброшены. */
    val c: List<Exact> = coefficients.dropLastWhile { it.isZero }

    /** Степень; нулевой многочлен → `-1`. */
    val degree: Int get() = c.size - 1

    val isZero: Boolean get() = c.isEmpty()

    /** Степень ≤ 0. */
    val isConstant: Boolean get() = degree <= 0

    /** Число ненулевых слагаемых. */
    val terms: Int get() = c.count { !it.isZero }

    /** Свободный член. */
    val constant: Exact get() = coefficient(0)

    /** Коэффициент степени [k]; `0` за пределами списка. */
    fun coefficient(k: Int): Exact = c.getOrElse(k) { Exact.ZERO }

    operator fun plus(o: ExactPoly): ExactPoly {
        val n = maxOf(c.size, o.c.size)
        // Coefficients past the shorter list read as zero. Cancelling top terms are trimmed, e.g.
        // (x + 1) + (−x) gives [1], degree 0.
        return ExactPoly((0 until n).map { coefficient(it) + o.coefficient(it) })
    }

    operator fun unaryMinus(): ExactPoly = ExactPoly(c.map { -it })

    operator fun minus(o: ExactPoly): ExactPoly = this + (-o)

    /** Производная d/dx. */
    fun derivative(): ExactPoly =
        ExactPoly(c.drop(1).mapIndexed { i, e -> e * Fraction.of(i + 1) })

    /** Значение в точке [e] (Горнер) — строго. */
    fun valueAt(e: Exact): Exact = c.foldRight(Exact.ZERO) { k, acc -> acc * e + k }

    /** Значение в [x] (Горнер) — приближённо. */
    fun valueAt(x: Double): Double = c.foldRight(0.0) { k, acc -> acc * x + k.approx }

    /**
     * Рациональный вид, когда все коэффициенты рациональны; `null`, если хоть один
     * не рационален.
     */
    fun rational(): Polynomial? {
        // The return inside map exits rational() itself, so one irrational coefficient makes the
        // whole result null.
        val rs = c.map { it.rational ?: return null }
        return Polynomial.of(rs)
    }

    /**
     * Trailing zeros are dropped on construction, so [1, 0] and [1] compare equal and hash alike.
     */
    override fun equals(other: Any?): Boolean = other is ExactPoly && other.c == c
    override fun hashCode(): Int = c.hashCode()
    override fun toString(): String = c.toString()
}
