/*
 * Closed set of base shapes: five data classes each wrap a Polynomial, two of them also hold a
 * Fraction and its display text, and One has no fields.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

sealed interface Base {
    data class E(val g: Polynomial) : Base

    data class Ln(val p: Polynomial, val absolute: Boolean = false) : Base

    /**
     * Text is computed from a.short() only when omitted, and as a data-class field it counts in
     * equality, so differing text makes otherwise identical values unequal.
     */
    data class LogA(
        val a: Fraction,
        val p: Polynomial,
        val text: String = a.short(),
    ) : Base

    data class PowA(
        val a: Fraction,
        val p: Polynomial,
        val text: String = a.short(),
    ) : Base

    data object One : Base

    data class Sqrt(val u: Polynomial) : Base
}
