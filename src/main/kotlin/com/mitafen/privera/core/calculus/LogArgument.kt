package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/**
 * The argument `p(x)ⁿ` of a logarithm.
 * Positivity of `p(x)ⁿ` is not the positivity of `p(x)` once the exponent is even:
 * square any negative argument and it turns positive. So for even `n` any non-zero
 * value of `p` suffices, for odd `n` it must be positive.
 */
public data class LogArgument(val p: Polynomial, val n: Int = 1) {
    /** Is `p(x)ⁿ` positive at the rational point `t`? */
    public fun positiveAt(t: Fraction): Boolean =
        try {
            val v = p.valueAt(t)
            // Even n, zero included, needs only a non-zero p; Kotlin's % keeps the sign, so
            // negative odd n gives -1 and counts as odd.
            if (n % 2 == 0) !v.isZero else v > Fraction.ZERO
        } catch (e: ArithmeticException) {
            // Exact evaluation failed — compare in double instead.
            val v = p.valueAt(t.toDouble())
            if (n % 2 == 0) v != 0.0 else v > 0.0
        }
}
