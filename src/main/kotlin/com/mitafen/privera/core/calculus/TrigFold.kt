/*
 * Folds an expression tree into the trig shape c0 + c1·x + a(x)·sin(x) + b(x)·cos(x) + d·tg(x).
 * trigSum walks the tree recursively and builds a TrigSum that maps each base (one, sin, cos, tg)
 * to an XPoly coefficient in x. foldTrig then checks the degrees and extracts the five parts.
 * Forms that cannot be folded throw UnsupportedShape, while invalid input throws
 * PolynomialSyntaxError with a user message.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/**
 * Свёртка формулы в [Shape.Trig].
 * Форма: c0 + c1·x + a(x)·sin(x) + b(x)·cos(x) + d·tg(x).
 */
internal fun Expr.foldTrig(): Shape.Trig {
    val sum = trigSum(this)
    val c = sum.map[TrigBase.ONE] ?: XPoly(emptyList())
    val sin = sum.map[TrigBase.SIN]
    val cos = sum.map[TrigBase.COS]
    val tg = sum.map[TrigBase.TG]
    // Without any sin, cos or tg term the formula is not a trig shape.
    if (sin == null && cos == null && tg == null) throw UnsupportedShape()
    // The free part may be at most linear, so c.at(0) and c.at(1) hold all of it.
    if (c.degree > 1) throw UnsupportedShape()
    val a = foldTrigFactor(sin)
    val b = foldTrigFactor(cos)
    if (a.degree > 5 || b.degree > 5) throw UnsupportedShape()
    val d = if (tg != null) {
        // The tg coefficient must be a rational constant: 3·tg(x) gives d = 3, while x·tg(x) is
        // rejected.
        if (tg.degree > 0) throw UnsupportedShape()
        tg.at(0).rational ?: throw UnsupportedShape()
    } else Fraction.ZERO
    return Shape.Trig(c.at(0), c.at(1), a, b, d)
}

private fun trigSum(expr: Expr): TrigSum = when (expr) {
    is Expr.Num -> TrigSum.of(Exact.of(expr.value))
    is Expr.Pi -> TrigSum.of(Exact.PI)
    is Expr.X -> TrigSum.X
    is Expr.Neg -> -trigSum(expr.operand)
    is Expr.Binary -> {
        val l = trigSum(expr.left)
        val r = trigSum(expr.right)
        when (expr.op) {
            '+' -> l + r
            '-' -> l + -r
            '*' -> l * r
            else -> {
                // This branch is division, and the divisor must be a constant: (sin x)/2 divides
                // each coefficient by 2.
                val d = r.constant ?: throw UnsupportedShape()
                if (d.isZero) throw PolynomialSyntaxError("Делить на нуль нельзя")
                if (!d.isMonomial) throw UnsupportedShape()
                TrigSum(l.map.mapValues { (_, p) -> p / d })
            }
        }
    }
    is Expr.Pow -> {
        if (expr.exponent.hasX()) throw UnsupportedShape()
        val e = trigSum(expr.exponent).constant?.rational
            ?: throw PolynomialSyntaxError("Степень — целое неотрицательное число")
        if (!e.isInteger) throw UnsupportedShape()
        if (e.negative) throw PolynomialSyntaxError(
            "Степень — целое неотрицательное число; вместо x^-1 пишите 1/x",
        )
        // Exponents are capped at 12 before repeated multiplication; x^0 yields the constant 1.
        if (e.num > 12) throw degreeError()
        val b = trigSum(expr.base)
        var acc = TrigSum.of(Exact.ONE)
        repeat(e.num.toInt()) { acc = acc * b }
        acc
    }
    is Expr.Sqrt -> {
        val q = trigSum(expr.argument).constant?.rational
            ?: throw UnsupportedShape()
        if (q.negative) throw PolynomialSyntaxError("Под корнем — неотрицательное число")
        TrigSum.of(Exact.sqrtOf(q))
    }
    is Expr.Trig -> {
        if (expr.argument != Expr.X) {
            throw PolynomialSyntaxError("Аргумент sin, cos и tg — только x")
        }
        val base = when (expr.fn) {
            TrigFn.SIN -> TrigBase.SIN
            TrigFn.COS -> TrigBase.COS
            TrigFn.TG -> TrigBase.TG
        }
        TrigSum(mapOf(base to XPoly(listOf(Exact.ONE))))
    }
    is Expr.Exp, is Expr.Ln, is Expr.LogA -> throw UnsupportedShape()
}

/** Константа выражения через trigSum; null, если форма не поддерживается. */
internal fun Expr.foldTrigConstant(): Exact? = try {
    trigSum(this).constant
} catch (e: UnsupportedShape) {
    null
}

/** Множитель при sin(x) или cos(x) как точный многочлен; отсутствующий — ноль. */
private fun foldTrigFactor(p: XPoly?): ExactPoly {
    if (p == null) return ExactPoly.ZERO
    // A nonconstant factor must become rational and be accepted by ExactPoly.of, but a constant
    // factor stays exact.
    if (p.degree > 0) {
        val q = p.rational() ?: throw UnsupportedShape()
        return ExactPoly.of(q) ?: throw UnsupportedShape()
    }
    return ExactPoly(listOf(p.at(0)))
}
