package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** A recognized closed-form family of an integral, with the data needed to render it. */
sealed interface Shape {
    /**
     * Since Shape is sealed, an exhaustive `when` over it must list this and every other variant,
     * so adding a variant means updating each such `when`.
     */
    data class Rational(val fn: RationalFunction) : Shape

    data class Exp(
        val r: RationalFunction,
        val g: Polynomial,
        val c: Fraction,
    ) : Shape

    /**
     * r1 and u are nullable, so any code reading a Log must handle either being absent.
     */
    data class Log(
        val r0: RationalFunction,
        val logs: List<LogTerm>,
        val r1: RationalFunction?,
        val u: Polynomial?,
    ) : Shape

    data class HalfPower(val f: RationalFunction) : Shape

    data class Radical(
        val c: Fraction,
        val r: RationalFunction,
        val u: Polynomial,
    ) : Shape

    /**
     * d defaults to zero, so callers may leave it out.
     */
    data class Trig(
        val p0: Exact,
        val p1: Exact,
        val a: ExactPoly,
        val b: ExactPoly,
        val c: Fraction,
        val d: Fraction = Fraction.ZERO,
    ) : Shape

    /** `text` defaults to the short form of the base `a`. */
    data class LogA(
        val a: Fraction,
        val k: Fraction,
        val p: Polynomial,
        val c: Fraction,
        val text: String = short_(a),
    ) : Shape

    data class ExpT(val f: RationalFunction) : Shape

    /** `text` defaults to the short form of the base `a`. */
    data class PowA(
        val a: Fraction,
        val k: Fraction,
        val p: Polynomial,
        val c: Fraction,
        val text: String = short_(a),
    ) : Shape

    /** `text` defaults to the short form of the factor `a`. */
    data class Scaled(
        val r: RationalFunction,
        val a: Fraction,
        val j: Int,
        val p: Polynomial?,
        val text: String = short_(a),
    ) : Shape
}
