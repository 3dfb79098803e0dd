/*
 * A number carrying an optional exact form beside a double approximation that is always kept. Each
 * operation computes the double first and then tries the exact operation. A missing operand, a
 * null result or an ArithmeticException leaves only the approximation. The constructor is private,
 * so every value passes through of, which keeps the exact form only when readable accepts it.
 */
package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.calculus.Exact
import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.abs

class TValue private constructor(val exact: Exact?, val approx: Double) {
    val isExact: Boolean get() = exact != null

    /**
     * Without an exact form, zero means within 1e-9.
     */
    val isZero: Boolean get() = exact?.isZero ?: (abs(approx) < 1e-9)

    operator fun plus(o: TValue): TValue = combine(o, Exact::plus) { a, b -> a + b }

    operator fun minus(o: TValue): TValue = combine(o, Exact::minus) { a, b -> a - b }

    operator fun times(o: TValue): TValue = combine(o, Exact::times) { a, b -> a * b }

    /**
     * divide may yield null or throw, and either case leaves only the approximation.
     */
    operator infix fun div(o: TValue): TValue = combine(o, ::divide) { a, b -> a / b }

    fun sqrt(): TValue {
        val e = exact
        val fallback = root(approx)
        // For rationals, rootOf is tried first, and denest is used when rootOf is null or the
        // value is not rational.
        return if (e == null) approx(fallback) else attempt(fallback) { e.rational?.let(::rootOf) ?: denest(e) }
    }

    /**
     * If the exact sign throws, the approximation decides, with the same 1e-9 dead band as isZero.
     */
    fun signum(): Int {
        val exact = this.exact
        if (exact != null) {
            if (exact.isZero) return 0
            try {
                return exact.signum()
            } catch (e: ArithmeticException) {
                // fall back to the approximate sign
            }
        }
        if (abs(approx) < 1e-9) return 0
        return if (approx < 0) -1 else 1
    }

    fun text(): String = exact?.let { textOf(it, false) } ?: ("≈ " + approxText(approx))
    fun ratioText(): String = exact?.let { textOf(it, true) } ?: ("≈ " + approxText(approx))

    override fun toString(): String = text()

    private fun combine(
        o: TValue,
        op: (Exact, Exact) -> Exact?,
        displayOp: (Double, Double) -> Double,
    ): TValue {
        val fallback = displayOp(approx, o.approx)
        // If either operand is approximate, the result is approximate too.
        val a = exact ?: return approx(fallback)
        val b = o.exact ?: return approx(fallback)
        return attempt(fallback) { op(a, b) }
    }

    companion object {
        fun of(e: Exact): TValue = if (readable(e)) TValue(e, e.approx) else approx(e.approx)

        fun of(n: Long): TValue = of(Exact.of(n))

        fun of(q: Fraction): TValue = of(Exact.of(q))

        fun approx(d: Double): TValue = TValue(null, d)

        // Uses the approximation when the exact computation yields nothing or throws ArithmeticException.
        private fun attempt(fallback: Double, block: () -> Exact?): TValue =
            try {
                block()?.let(::of) ?: approx(fallback)
            } catch (e: ArithmeticException) {
                approx(fallback)
            }
    }
}
