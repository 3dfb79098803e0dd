package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/** An elementary function of x (the independent variable is fixed to `x`). */
sealed interface Expr {
    data class Num(val value: Fraction) : Expr
    data object X                        : Expr
    data object Pi                       : Expr // constant π
    data class Neg(val operand: Expr)    : Expr
    /**
     * Any Char is stored as given; nothing here restricts op.
     */
    data class Binary(val op: Char, val left: Expr, val right: Expr) : Expr // op is the operator character
    data class Pow(val base: Expr, val exponent: Expr) : Expr
    data class Exp(val power: Expr)      : Expr               // e^(power)
    data class Ln(val argument: Expr)    : Expr               // ln
    /**
     * baseText is part of equality and hashing, so the same base with different display text
     * compares unequal. It defaults to base.short().
     */
    data class LogA(val base: Fraction, val argument: Expr, val baseText: String = base.short()) : Expr // log_a
    data class Sqrt(val argument: Expr)  : Expr               // sqrt
    data class Trig(val fn: TrigFn, val argument: Expr) : Expr
}
