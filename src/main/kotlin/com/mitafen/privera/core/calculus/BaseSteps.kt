package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.steps.Piece

const val POW_A_DERIVATIVE =
    "Найдём производную: производная степени числа a — она сама, умноженная на ln a " +
        "и на производную показателя"

const val LOG_A_DERIVATIVE =
    "Найдём производную: логарифм по основанию a — это ln u/ln a, поэтому его " +
        "производная — u′/(u ln a)"

/** The polynomial, bracketed when it has two or more terms. */
private fun wrapped(p: Polynomial): List<Piece> =
    if (p.terms >= 2) listOf(Piece.Plain("(")) + naturalPieces(p) + Piece.Plain(")") else naturalPieces(p)

/** The denominator (scale · u · ln a), with the scale left out when it is 1. */
private fun lnOver(scale: Long, u: Polynomial, text: String): List<Piece> {
    val head = if (scale == 1L) emptyList<Piece>() else listOf(Piece.Plain(scale.toString()))
    return merge(listOf(Piece.Plain("(")) + head + wrapped(u) + Piece.Plain(" ${lnText(text)})"))
}

/** The polynomial times the common denominator of its coefficients, and that denominator. */
private fun cleared(q: Polynomial): Pair<Polynomial, Long> {
    // Folding from 1 gives the least common denominator of the coefficients. For example, 1/2 and
    // 1/3 give l = 6, so the top becomes 6·q and 6 moves into the denominator, which leaves the
    // value unchanged.
    val l = q.coefficients.fold(1L) { acc, c -> lcm(acc, c.den) }
    return (if (l == 1L) q else q * Fraction.of(l)) to l
}

fun Analysis.logALines(f: Shape.LogA, name: String, words: DerivativeWords): Int {
    val q = f.p.derivative() * f.k
    val s = step(words.logA)

    val (top, scale) = cleared(q)
    line(s, "$name(x) = ", wrapped(top), "/", lnOver(scale, f.p, f.text))

    val reduced = RationalFunction.of(q, f.p).reduced()
    // The reduced quotient gets its own line only when cancelling a common factor lowered the
    // denominator's degree.
    if (reduced.den.degree < f.p.degree) {
        val (rTop, rScale) = cleared(reduced.num)
        line(s, "$name(x) = ", wrapped(rTop), "/", lnOver(rScale, reduced.den, f.text))
    }

    val head = merge(
        listOf(Piece.Plain("${lnSign(f.a, f.text)} и ")) + naturalPieces(f.p) +
            Piece.Plain(" > 0 ${this.everywhere()}")
    )

    // A constant derivative numerator keeps one sign on the whole domain, so the line states > 0
    // or < 0 instead of a sign rule.
    if (q.isConstant) {
        // u > 0 on the domain, so the sign of the derivative is the sign of u′
        // for a > 1 and the opposite one for 0 < a < 1, where ln a is negative.
        val plus = !q.leading.negative == (f.a > Fraction.ONE)
        line(
            s,
            head,
            ", поэтому $name(x) ${if (plus) ">" else "<"} 0 ${this.everywhere()}",
        )
        return s
    }

    // For 0 < a < 1, ln a is negative, so the derivative takes the sign opposite to q.
    val relation = if (f.a > Fraction.ONE) "совпадает со знаком " else "противоположен знаку "
    line(s, head, ", поэтому знак $name $relation", naturalPieces(q))
    return s
}

/** a^u, with brackets around a fractional base. */
fun powPieces(text: String, p: Polynomial): List<Piece> {
    // For example, a base of 1/2 is written as (1/2) before the exponent.
    val base = if ('/' in text) "($text)" else text
    return listOf(Piece.Plain(base), Piece.Sup(superscript(naturalPieces(p))))
}

/** The coefficient a line opens with — gone when it is 1, a lone minus when it is −1. */
fun coefficientHead(k: Fraction) = when {
    k == Fraction.ONE -> emptyList<Piece>()
    k == -Fraction.ONE -> listOf(Piece.Plain("−"))
    else -> listOf(Piece.Plain("${k.short()} · "))
}

fun Analysis.powALines(f: Shape.PowA, name: String, words: DerivativeWords): Int {
    val dp = f.p.derivative()
    val q = dp * f.k
    val power = powPieces(f.text, f.p)
    val s = step(words.powA)

    // u′ is left out when it is 1 and bracketed unless it is a single
    // non-negative term.
    val factor = when {
        dp == Polynomial.constant(Fraction.ONE) -> emptyList<Piece>()
        dp.terms < 2 && !dp.leading.negative -> listOf(Piece.Plain(" · ")) + naturalPieces(dp)
        else -> listOf(Piece.Plain(" · (")) + naturalPieces(dp) + Piece.Plain(")")
    }
    line(s, "$name(x) = ", coefficientHead(f.k), power, " · ${lnText(f.text)}", factor)

    val head = merge(power + Piece.Plain(" > 0 при всех x и ${lnSign(f.a, f.text)}"))
    if (q.isConstant) {
        // Here a^u > 0, so the sign is that of k·u′ flipped when ln a < 0. This is the same test
        // as in logALines.
        val plus = !q.leading.negative == (f.a > Fraction.ONE)
        line(s, head, ", поэтому $name(x) ${if (plus) ">" else "<"} 0 при всех x")
        return s
    }

    val relation = if (f.a > Fraction.ONE) "совпадает со знаком " else "противоположен знаку "
    line(s, head, ", поэтому знак $name $relation", naturalPieces(q))
    return s
}

/** The j-th power of the logarithm: ln²…, ln³… or ln^{j}…. */
private fun lnPower(text: String, j: Int): String {
    val ln = lnText(text)
    if (j == 1) return ln
    // For example, j = 4 gives "^{4}".
    val mark = if (j == 2) "²" else if (j == 3) "³" else "^{$j}"
    // The power mark goes right after "ln".
    return "ln$mark" + ln.removePrefix("ln")
}

/**
 * c·ln^m(u) or c·u^a(u), and the same structured quotient as the main line.
 */
fun Analysis.scaledLines(f: Shape.Scaled, d: Shape.Scaled, name: String, words: DerivativeWords): Int {
    val p = f.p
    if (p != null) {
        val s = step(words.scaledPow)
        val coef = d.r.num.coefficient(0)
        val power = powPieces(f.text, p)
        line(s, "$name(x) = ", coefficientHead(coef), power, " · ${lnPower(f.text, d.j)}")
        // a^u > 0 always; ln^j a is negative only for a < 1 and odd j.
        val plus = (coef > Fraction.ZERO) == !(f.a < Fraction.ONE && d.j % 2 != 0)
        line(s, merge(power + Piece.Plain(" > 0 при всех x, поэтому $name(x) ${if (plus) ">" else "<"} 0 при всех x")))
        return s
    }

    val u = f.r.num
    val v = f.r.den
    val s = step(words.scaledLog)

    line(
        s,
        "$name(x) = (1/${lnText(f.text)}) · (",
        operand(u.derivative(), true), " · ", operand(v, false),
        " − ", operand(u, false), " · ", operand(v.derivative(), false),
        ")/", square(v),
    )

    // The powers of v raised by one, used only if they match the derivative's denominator.
    val powers = Powers.of(v).shifted(1)
    val over = merge(
        listOf(Piece.Plain("(")) +
            derivativeOver(d.r.den, powers.takeIf { it.matches(d.r.den) }) + Piece.Plain(" ${lnText(f.text)})")
    )
    line(s, "$name(x) = ", numerator(d.r.num), "/", over)

    // If factoring throws ArithmeticException, or gives the same pieces as the plain numerator, no
    // factored line is written.
    val split = try {
        Roots.factor(d.r.num).pieces().takeIf { it != d.r.num.pieces() }
    } catch (e: ArithmeticException) {
        null
    }
    if (split != null) line(s, "$name(x) = ", split, "/", over)

    // Both ln a and v² are fixed in sign, so the derivative's sign rests on the numerator alone.
    val head = merge(listOf(Piece.Plain("${lnSign(f.a, f.text)} и ")) + square(v) + Piece.Plain(" > 0 ${this.everywhere()}"))
    if (d.r.num.isConstant) {
        val plus = !d.r.num.leading.negative == (f.a > Fraction.ONE)
        line(s, head, ", поэтому $name(x) ${if (plus) ">" else "<"} 0 ${this.everywhere()}")
        return s
    }
    val relation = if (f.a > Fraction.ONE) "совпадает со знаком " else "противоположен знаку "
    // The factored numerator, when there is one, is what the sign is read from.
    line(s, head, ", поэтому знак $name $relation", split ?: naturalPieces(d.r.num))
    return s
}
