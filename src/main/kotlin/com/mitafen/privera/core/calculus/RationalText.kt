package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece

// --- Запис дробів ------------------------------------------------

private fun paren(p: List<Piece>): List<Piece> = listOf(Piece.Plain("(")) + p + Piece.Plain(")")

/** Чисельник: многочлен із двох і більше членів береться в дужки. */
fun numerator(p: Polynomial): List<Piece> = if (p.terms >= 2) paren(p.pieces()) else p.pieces()

/** Чисельник, розкладений на множники. Єдиний множник першого степеня
 *  з двох і більше членів береться в дужки. */
fun factoredNumerator(p: Polynomial): List<Piece> {
    if (p.isZero) return listOf(Piece.Plain("0"))
    val f = Roots.factor(p)
    // Only a lone first-degree factor with constant 1 can print bare, so a binomial such as x + 1
    // is bracketed here.
    val single = f.constant == Fraction.ONE && f.factors.size == 1 && f.factors[0].power == 1
    return if (single && p.terms >= 2) paren(f.pieces()) else f.pieces()
}

/** Знаменник: одночлен зі старшим коефіцієнтом 1 без дужок, решта в дужках. */
fun over(den: Polynomial): List<Piece> =
    if (den.terms == 1 && den.leading == Fraction.ONE) den.pieces() else paren(den.pieces())

private fun power(base: Polynomial, k: Int): List<Piece> {
    // Only plain x skips brackets, and k = 1 adds no exponent, so power(x + 1, 2) reads (x + 1)².
    val b = if (base == Polynomial.X) listOf(Piece.Plain("x")) else paren(base.pieces())
    return if (k > 1) b + Piece.Sup(k.toString()) else b
}

/** Знаменник у розкладі: єдиний множник записується як степінь, інакше розклад у дужках. */
fun factoredOver(den: Polynomial): List<Piece> {
    val f = Roots.factor(den)
    if (f.constant == Fraction.ONE && f.factors.size == 1)
        return power(f.factors[0].polynomial, f.factors[0].power)
    return paren(f.pieces())
}

/** Добуток степенів ∏ pᵢ^eᵢ: єдиний множник як степінь, інакше як розклад. */
fun Powers.pieces(): List<Piece> {
    // Zero or several factors are laid out through a Factorization with constant 1.
    val f = factors.singleOrNull() ?: return Factorization(Fraction.ONE, factors, emptyList()).pieces()
    return power(f.polynomial, f.power)
}

/** Добуток степенів у знаменнику: єдиний множник без дужок, інакше в дужках. */
fun Powers.over(): List<Piece> = if (factors.size == 1) pieces() else paren(pieces())

/** Знаменник похідної: у формі добутку степенів, якщо [shape] йому відповідає, інакше як многочлен. */
fun derivativeOver(den: Polynomial, shape: Powers?): List<Piece> =
    if (shape != null && shape.matches(den)) shape.over() else over(den)

/** Похідна добутку степенів v = ∏ pᵢ^eᵢ: v′ у розкладі, якщо v′ ділиться на ∏ pᵢ^(eᵢ − 1),
 *  інакше v′ як операнд. */
fun Powers.derivativeOperand(): List<Piece> {
    val dv = polynomial().derivative()
    return try {
        val g = reduced(-1)
        val (w, r) = dv.divMod(g.polynomial())
        // error throws IllegalStateException, which falls back to the plain operand below, the
        // same as an ArithmeticException.
        if (!r.isZero) error("v′ не делится на Π pᵢ^(eᵢ − 1)")
        val f = Roots.factor(w)
        // false sorts before true, so factors equal to x come first; sortedBy is stable, so the
        // other factors keep their order.
        val all = Factorization(f.constant, (g.factors + f.factors).sortedBy { it.polynomial != Polynomial.X }, emptyList())
        val single = all.constant == Fraction.ONE && all.factors.size == 1 && all.factors[0].power == 1
        if (single && all.factors[0].polynomial.terms >= 2) paren(all.pieces()) else all.pieces()
    } catch (e: ArithmeticException) {
        operand(dv, false)
    } catch (e: IllegalStateException) {
        operand(dv, false)
    }
}

/** Раціональна функція: многочлен як є, інакше чисельник / знаменник. */
fun RationalFunction.pieces(): List<Piece> =
    if (isPolynomial) num.pieces()
    else merge(numerator(num) + Piece.Plain("/") + over(den))

fun fraction(p: Polynomial, den: Polynomial): List<Piece> = merge(numerator(p) + Piece.Plain("/") + over(den))

fun operand(p: Polynomial, first: Boolean): List<Piece> =
    if (p.isZero) listOf(Piece.Plain("0"))
    else if (p.terms < 2 && (first || !p.leading.negative)) p.pieces()
    else paren(p.pieces())

/** Квадрат v; без дужок лише для v = x. */
fun square(v: Polynomial): List<Piece> = power(v, 2)
