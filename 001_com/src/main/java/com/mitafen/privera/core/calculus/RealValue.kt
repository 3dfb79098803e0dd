package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/** A real number in one of several exact or approximate forms, each with a floating-point approximation. */
sealed interface RealValue {
    val approx: Double

    data class Rational(val value: Fraction) : RealValue {
        /**
         * Recomputed on every read, because this is a getter rather than a stored field.
         */
        override val approx get() = value.toDouble()
    }

    /** The value (a + b * sqrt(m)) / d. */
    data class Irrational(
        val a: Long, val b: Long, val m: Long, val d: Long,
    ) : RealValue {
        /**
         * Evaluated in Double, so a zero d gives an infinity or NaN instead of throwing.
         */
        override val approx get() = (a + b * sqrt(m.toDouble())) / d
    }

    data class Approximate(override val approx: Double) : RealValue

    /** The value (e^k - b) / a. */
    data class Euler(val k: Fraction, val a: Fraction, val b: Fraction) : RealValue {
        override val approx get() = (exp(k.toDouble()) - b.toDouble()) / a.toDouble()
    }

    data class Closed(val text: String, override val approx: Double) : RealValue

    data class Exact(val e: com.mitafen.privera.core.calculus.Exact) : RealValue {
        override val approx get() = e.approx
    }

    data class Ln(val t: RealValue) : RealValue {
        /**
         * Yields NaN when t.approx is negative and negative infinity when it is zero.
         */
        override val approx get() = ln(t.approx)
    }
}
