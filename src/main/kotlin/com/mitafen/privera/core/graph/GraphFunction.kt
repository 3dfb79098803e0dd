package com.mitafen.privera.core.graph

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Symbolic representation of a graphed function, so evaluation at any x comes
 * from the function's own structure rather than from sampling a black-box number.
 */
sealed interface GraphFunction {
    fun valueAt(x: Double): Double

    /** `p(x) / q(x)`, polynomials. */
    data class Ratio(
        val numerator: List<Double>,
        val denominator: List<Double>,
    ) : GraphFunction {
        override fun valueAt(x: Double) = horner(numerator, x) / horner(denominator, x)
    }

    /** `(n(x) / q(x)) · e^(P(x)) + shift`, all polynomials. */
    data class Exp(
        val numerator: List<Double>,
        val denominator: List<Double>,
        val power: List<Double>,
        val shift: Double,
    ) : GraphFunction {
        override fun valueAt(x: Double) =
            horner(numerator, x) / horner(denominator, x) * exp(horner(power, x)) + shift
    }

    /** `k·a^p(x) + c`, evaluated as `k·e^(p(x)·ln a) + c`. */
    data class PowA(
        val a: Double,
        val k: Double,
        val p: List<Double>,
        val c: Double,
    ) : GraphFunction {
        /**
         * Example: a = 2 and p(x) = 3 give e^(3·ln 2) = 8. A base of 1 makes ln a = 0, so the
         * value is c + k, and a negative base yields NaN.
         */
        override fun valueAt(x: Double) = c + k * exp(horner(p, x) * ln(a))
    }

    /** `Σ cₙ·e^((n+shift)x)` — pure exponential growth/decay, no polynomial factor. */
    data class ExpT(
        val coefficients: List<Double>,
        val shift: Int,
    ) : GraphFunction {
        override fun valueAt(x: Double): Double {
            var sum = 0.0
            // Example: shift = -1 and coefficients [c0, c1] give c0·e^(-x) + c1. An empty list
            // sums to 0.
            for ((i, c) in coefficients.withIndex()) sum += c * exp((i + shift) * x)
            return sum
        }
    }

    /**
     * `p0 + p1·x + a(x)·sin x + b(x)·cos x + c·tan x`. Where the tangent term is
     * present and `cos x` is (numerically) zero, the value is undefined.
     */
    data class Trig(
        val p0: Double,
        val p1: Double,
        val a: List<Double>,
        val b: List<Double>,
        val c: Double,
    ) : GraphFunction {
        override fun valueAt(x: Double): Double {
            val cosX = cos(x)
            // cos never reaches exactly zero at odd multiples of π/2 in doubles, so tan there
            // returns a huge finite value rather than infinity; NaN marks the pole instead. The
            // check applies only when c is non-zero, so other terms stay defined where cos x is
            // near zero.
            if (c != 0.0 && abs(cosX) < 1e-12) return Double.NaN
            return p0 + p1 * x + horner(a, x) * sin(x) + horner(b, x) * cosX + c * tan(x)
        }
    }

    /** `shift + n(x) / q(x) · √r(x)`, NaN where the radicand is negative. */
    data class Radical(
        val shift: Double,
        val numerator: List<Double>,
        val denominator: List<Double>,
        val argument: List<Double>,
    ) : GraphFunction {
        override fun valueAt(x: Double) =
            shift + horner(numerator, x) / horner(denominator, x) * sqrt(horner(argument, x))
    }

    /**
     * `n(x) / q(x) + Σ cᵢ·ln pᵢ(x) + (fn(x) / fd(x))·ln r(x)`. A [GraphLog] with
     * `absolute` set takes the logarithm of `|pᵢ(x)|`; the trailing factor term is
     * only added when [argument] is non-empty.
     */
    data class Log(
        val numerator: List<Double>,
        val denominator: List<Double>,
        val logs: List<GraphLog>,
        val factorNumerator: List<Double>,
        val factorDenominator: List<Double>,
        val argument: List<Double>,
    ) : GraphFunction {
        override fun valueAt(x: Double): Double {
            var value = horner(numerator, x) / horner(denominator, x)
            logs.forEach { log ->
                val argument = horner(log.p, x)
                // Without absolute, a negative argument yields NaN and a zero argument yields
                // -Infinity.
                value += log.c * ln(if (log.absolute) abs(argument) else argument)
            }
            // With an empty argument, the factor lists are never evaluated.
            if (argument.isNotEmpty()) {
                value += horner(factorNumerator, x) / horner(factorDenominator, x) *
                    ln(horner(argument, x))
            }
            return value
        }
    }

    /**
     * `n(√x) / q(√x)` — a rational in `√x`, evaluated by substituting `u = √x`.
     * Defined only for `x ≥ 0`.
     */
    data class HalfPower(
        val numerator: List<Double>,
        val denominator: List<Double>,
    ) : GraphFunction {
        override fun valueAt(x: Double): Double {
            // -0.0 passes this check, and sqrt(-0.0) is -0.0.
            if (x < 0.0) return Double.NaN
            val u = sqrt(x)
            return horner(numerator, u) / horner(denominator, u)
        }
    }

    /** `k·log_a p(x) + c`. */
    data class LogA(
        val a: Double,
        val k: Double,
        val p: List<Double>,
        val c: Double,
    ) : GraphFunction {
        /**
         * Change of base: a = 10 and p(x) = 100 give 2. A base of 1 divides by ln 1 = 0.
         */
        override fun valueAt(x: Double) = c + k * ln(horner(p, x)) / ln(a)
    }
}
