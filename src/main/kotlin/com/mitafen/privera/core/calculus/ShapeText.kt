package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.steps.Piece

/** A two-term polynomial with a negative leading term and a positive constant is printed constant first (`2 − x²`). */
fun naturalPieces(p: Polynomial): List<Piece> {
    val c = p.coefficient(0)
    if (p.terms == 2 && p.leading.negative && c > Fraction.ZERO) {
        // Subtracting c and negating leaves the rest with a positive leading term, so −x² + 2
        // prints as "2 − " followed by "x²".
        return merge(listOf(Piece.Plain(c.short() + " − ")) + (p.minus(Polynomial.constant(c)).unaryMinus()).pieces())
    }
    return p.pieces()
}

/** `e` raised to [g] as a superscript. */
fun ePieces(g: Polynomial): List<Piece> =
    listOf(Piece.Plain("e"), Piece.Sup(superscript(naturalPieces(g))))

/** `ln` of [p], without wrapping parentheses when [p] is the variable itself (`ln x`). */
fun lnPieces(p: Polynomial): List<Piece> =
    if (p == Polynomial.X) listOf(Piece.Plain("ln x"))
    else merge(listOf(Piece.Plain("ln(")) + naturalPieces(p) + Piece.Plain(")"))

/**
 * [r] times [base]: the numerator is scaled to integer coefficients, a multi-term numerator goes
 * in parentheses and the denominator follows after `/`. A space separates the coefficient from a
 * function name such as `ln` or `sin`.
 */
fun times(r: RationalFunction, base: List<Piece>): List<Piece> {
    // l is the lcm of all numerator coefficient denominators. For 1/2 and 1/3 it is 6. Numerator
    // and denominator are both scaled by l, so the value is unchanged.
    val l = r.num.coefficients.fold(1L) { a, c -> lcm(a, c.den) }
    val n = if (l == 1L) r.num else r.num.times(Fraction.of(l))
    val den = if (l == 1L) r.den else r.den.times(Polynomial.constant(Fraction.of(l)))
    val coeff = when {
        // A coefficient of 1 prints as nothing, and −1 prints as a bare sign.
        n == Polynomial.constant(Fraction.ONE) -> emptyList()
        n == Polynomial.constant(Fraction.ONE.unaryMinus()) -> listOf(Piece.Plain("−"))
        n.terms >= 2 -> listOf(Piece.Plain("(")) + naturalPieces(n) + Piece.Plain(")")
        else -> n.pieces()
    }
    // The space goes in only when the coefficient ends in x or a superscript and the base starts
    // with a function name, so the output reads "x ln x" rather than "xln x".
    val sep = if (coeff.lastOrNull()?.let { last ->
            listOf("ln", "sin", "cos", "tg").any { base.first().text.startsWith(it) } &&
                (last is Piece.Sup || last.text.endsWith("x"))
        } == true) listOf(Piece.Plain(" ")) else emptyList()
    val body = coeff + sep + base
    return merge(when {
        den.isConstant && den.coefficient(0) == Fraction.ONE -> body
        den.isConstant -> body + Piece.Plain("/" + den.coefficient(0).short())
        else -> body + Piece.Plain("/") + over(den)
    })
}

/** [r] with fractional numerator coefficients cleared into the denominator; otherwise printed as is. */
fun clearedPieces(r: RationalFunction): List<Piece> {
    val l = r.num.coefficients.fold(1L) { a, c -> lcm(a, c.den) }
    // Integer coefficients or a whole polynomial need no clearing.
    if (l == 1L || r.isPolynomial) return r.pieces()
    val k = Fraction.of(l)
    return merge(numerator(r.num.times(k)) + Piece.Plain("/") + over(r.den.times(Polynomial.constant(k))))
}

/**
 * [r] as a fraction: a polynomial with integer coefficients is printed naturally (`x² − 4`),
 * otherwise the numerator coefficients are cleared to integers (`(5x + 1/3)/2` → `(15x + 1)/6`).
 */
fun naturalFraction(r: RationalFunction): List<Piece> {
    val l = r.num.coefficients.fold(1L) { a, c -> lcm(a, c.den) }
    if (r.isPolynomial && l == 1L) return naturalPieces(r.num)
    val k = Fraction.of(l)
    val n = r.num.times(k)
    val num = if (n.terms >= 2) listOf(Piece.Plain("(")) + naturalPieces(n) + Piece.Plain(")") else n.pieces()
    val den0 = r.den.times(Polynomial.constant(k))
    val den = if (den0.isConstant) listOf(Piece.Plain(den0.coefficient(0).short())) else over(den0)
    return merge(num + Piece.Plain("/") + den)
}

/** [r] times the factor [b]. */
fun product(r: RationalFunction, b: List<Piece>): List<Piece> {
    val f = if (r.isPolynomial && r.num.terms >= 2)
        listOf(Piece.Plain("(")) + r.pieces() + Piece.Plain(")")
    else clearedPieces(r)
    return merge(f + Piece.Plain(" · ") + b)
}

/** A sum of the addends: from the second on, a leading minus becomes the joining sign. */
fun sum(terms: List<List<Piece>>): List<Piece> {
    // An empty sum prints as "0".
    if (terms.isEmpty()) return listOf(Piece.Plain("0"))
    val out = ArrayList<Piece>()
    terms.forEachIndexed { i, t ->
        val first = t.first()
        val neg = first is Piece.Plain && first.text.startsWith("−")
        when {
            i == 0 -> out += t
            neg -> {
                out += Piece.Plain(" − ")
                // When the first piece was only "−", nothing is left of it to emit.
                val rest = first.text.removePrefix("−")
                if (rest.isNotEmpty()) out += Piece.Plain(rest)
                out += t.drop(1)
            }
            else -> { out += Piece.Plain(" + "); out += t }
        }
    }
    return merge(out)
}

/** `d·(ln u − k)`, with k cleared to an integer by its denominator. */
fun lnFactorPieces(c: Carrier.LnFactor): List<Piece> {
    // This rewrites d·(ln u − k) as (d/m)·(m ln u − mk). With k = 1/2, it gives d/2·(2 ln u − 1).
    val m = c.k.den
    var coef = c.d.times(RationalFunction.of(Polynomial.constant(Fraction.of(1, m))))
    val mk = c.k.times(Fraction.of(m))
    val ln = lnPieces(c.u)
    val mLn = if (m == 1L) ln else merge(listOf(Piece.Plain(m.toString())) + ln)
    // A negative coefficient moves its sign inside. With d = −3 and k = 1/2, the result is 3(1 −
    // 2ln u)/2.
    val flip = coef.num.leading.negative && !mk.isZero
    if (flip) coef = coef.unaryMinus()
    val inside = when {
        mk.isZero -> mLn
        flip -> merge(listOf(Piece.Plain(mk.short() + " − ")) + mLn)
        mk.negative -> merge(mLn + Piece.Plain(" + " + mk.unaryMinus().short()))
        else -> merge(mLn + Piece.Plain(" − " + mk.short()))
    }
    val one = coef.isPolynomial && coef.num == Polynomial.constant(Fraction.ONE)
    // Parentheses are needed only when a constant is present and the coefficient is not 1.
    val factor = if (mk.isZero || one) inside else merge(listOf(Piece.Plain("(")) + inside + Piece.Plain(")"))
    return times(coef, factor)
}

/**
 * A zero constant is dropped to avoid a trailing "+ 0".
 */
fun Shape.Exp.pieces(): List<Piece> =
    sum(listOf(times(r, ePieces(g))) + listOfNotNull(c.takeIf { !it.isZero }?.let { listOf(Piece.Plain(it.short())) }))
