package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** The exact carrier an inner trig argument reduces to. */
sealed interface TrigCarrier {
    /// A constant `k`.
    data class Const(val k: Exact) : TrigCarrier
    /// A bare `k·sin(s·x)` (`cos`=`false`) or `k·cos(s·x)` (`cos`=`true`) over a scale `s`.
    data class Level(val k: Exact, val s: Exact, val cos: Boolean) : TrigCarrier
    /// A tangent carrier with scale `s` and coefficient `t`.
    data class Tan(val s: Exact, val t: Exact) : TrigCarrier
    /// A secant carrier `k·sec(c·x)`.
    data class Sec(val k: Exact, val c: Fraction) : TrigCarrier
    /// A trig product `cos` (`true`) / `sin` (`false`) over a polynomial `d`.
    data class Product(val d: Polynomial, val cos: Boolean) : TrigCarrier
}
