package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs

/** Скобки вокруг уже собранной последовательности. */
private fun paren(p: List<Piece>): List<Piece> = listOf(Piece.Plain("(")) + p + Piece.Plain(")")

/** Корень из выражения; у одиночного x — без скобок: √x. */
fun sqrtPieces(under: List<Piece>): List<Piece> = if (under == listOf(Piece.Plain("x"))) {
    listOf(Piece.Plain("√x"))
} else {
    merge(listOf(Piece.Plain("√(")) + under + Piece.Plain(")"))
}

/** Члены числителя, делённого на одночлен-знаменатель, как (cₖ, k) при √xᵏ, по убыванию k. */
internal fun halfTerms(f: RationalFunction): List<HalfTerm> {
    // The requirement throws on a multi-term denominator. The exponent i − m is negative for
    // members below the denominator's degree.
    require(f.den.terms == 1) { "знаменатель F — одночлен" }
    val m = f.den.degree
    val alpha = f.den.leading
    return f.num.coefficients.mapIndexedNotNull { i, c ->
        if (c.isZero) null else HalfTerm(c.div(alpha), i - m)
    }.sortedByDescending { it.k }
}

/** Числовой множитель перед x: пусто для 1, у дроби без десятичной записи — с пробелом. */
private fun prefix(c: Fraction): String = when {
    c == Fraction.ONE -> ""
    c.isInteger || c.decimal() != null -> c.short()
    else -> "${c.short()} "
}

/** Моном √xᵐ: x в степени m/2, при нечётном m — ещё √x. */
private fun rootMonomial(m: Int): List<Piece> {
    // For example, m = 5 gives x²√x and m = 2 gives just x.
    val xs = m / 2
    val base: List<Piece> = when (xs) {
        0 -> emptyList()
        1 -> listOf(Piece.Plain("x"))
        else -> listOf(Piece.Plain("x"), Piece.Sup("$xs"))
    }
    return merge(if (m % 2 == 1) base + Piece.Plain("√x") else base)
}

/** Один член c·x^(k/2) с неотрицательным c; [root] — запись через √x вместо дробной степени. */
private fun halfTerm(c: Fraction, k: Int, root: Boolean): List<Piece> = when {
    k >= 0 && k % 2 == 0 -> term(c, k / 2)
    k < 0 && (root || k % 2 == 0) -> {
        val m = -k
        val den = (if (c.den != 1L) listOf(Piece.Plain(c.den.toString())) else emptyList()) +
            rootMonomial(m)
        // без скобок только одиночный множитель: x или √x
        val body = if (c.den == 1L && m < 3) den else paren(den)
        merge(listOf(Piece.Plain("${abs(c.num)}/")) + body)
    }
    // знак члена рисует halfPieces
    root -> merge(listOf(Piece.Plain(prefix(c)))
        + rootMonomial(k))
    else -> { // нечётное k: степень k/2 дробью
        val e = Fraction.of(k.toLong(), 2L)
        merge(listOf(Piece.Plain(prefix(c) + "x"), Piece.Sup(e.text())))
    }
}

/** Сумма членов по степеням √x: через корни ([root]) или дробными степенями. */
fun halfPieces(f: RationalFunction, root: Boolean): List<Piece> {
    val terms = halfTerms(f).let { ts ->
        if (ts.size == 2 && ts[0].c.negative && !ts[1].c.negative) ts.reversed() else ts
    }
    if (terms.isEmpty()) return listOf(Piece.Plain("0"))
    // отрицательный член — минус перед его модулем
    return sum(terms.map { (cc, k) ->
        val c = if (cc.negative) cc.unaryMinus() else cc
        val core = halfTerm(c, k, root)
        if (cc.negative) merge(listOf(Piece.Plain("−")) + core) else core
    })
}

/** Числитель, делённый на старший коэффициент знаменателя и умноженный на НОК знаменателей коэффициентов, и этот НОК. */
private fun cleared(f: RationalFunction): Pair<Polynomial, Long> {
    // Dividing by the denominator's leading coefficient and then multiplying by the LCM of the
    // coefficient denominators makes every coefficient an integer. For example, a numerator of 1/2
    // + x/3 over a leading coefficient of 2 gives 1/4 + x/6, and with an LCM of 12 the result is 3
    // + 2x, returned together with 12.
    val g = f.num.times(Fraction.ONE.div(f.den.leading))
    val lcm = g.coefficients.fold(1L) { acc, c -> com.mitafen.privera.core.quadratic.lcm(acc, c.den) }
    return g.times(Fraction.of(lcm)) to lcm
}

/** Числитель с целыми коэффициентами в записи через √x. */
fun halfNumerator(f: RationalFunction): List<Piece> =
    halfPieces(RationalFunction.of(cleared(f).first), true)

/** Вся сумма одной дробью: целый числитель над общим знаменателем с √x. */
fun halfFraction(f: RationalFunction): List<Piece> {
    val (nc, lcm) = cleared(f)
    val numP = if (nc.terms >= 2) paren(halfNumerator(f)) else halfNumerator(f)
    val m = f.den.degree
    val den = (if (lcm != 1L) listOf(Piece.Plain(lcm.toString())) else emptyList()) +
        rootMonomial(m)
    return merge(numP + Piece.Plain("/") + (
        if (lcm == 1L && m < 3) den else paren(den)))
}

/** Дробь du/(2·root). */
fun chainFraction(du: Polynomial, root: List<Piece>): List<Piece> {
    // The numerator is left without parentheses only when it is a single non-negative term.
    val num = naturalPieces(du).let { if (du.terms < 2 && !du.leading.negative) it else paren(it) }
    return merge(num + Piece.Plain("/(2") + root + Piece.Plain(")"))
}

/** r·√u: если знаменатель r делится на u, корень уходит в знаменатель — a/(q·√u) или a/(λ·u·√u). */
fun radicalPieces(r: RationalFunction, u: Polynomial, under: List<Piece>): List<Piece> {
    val surd = sqrtPieces(under)
    val (q, rem) = r.den.divMod(u)
    var num = r.num
    // When u does not divide the denominator, the root stays in the numerator, and "/denominator"
    // is dropped only for a polynomial r whose constant denominator coefficient is 1.
    if (!rem.isZero) {
        val top = (if (num.terms >= 2) paren(naturalPieces(num)) else naturalPieces(num)) + surd
        return merge(if (r.isPolynomial && r.den.coefficient(0) == Fraction.ONE) top
            else top + Piece.Plain("/") + over(r.den))
    }
    val rmOut = q.divMod(u)
    // q = λ·u с постоянным ненулевым λ
    val rootMod = rmOut.second.isZero && rmOut.first.isConstant && !rmOut.first.isZero
    var den = if (rootMod) rmOut.first else q
    // The sign moves into the numerator so the written denominator always has a positive leading
    // coefficient.
    if (den.leading.negative) { num = num.unaryMinus(); den = den.unaryMinus() }
    // общий множитель делает коэффициенты целыми и взаимно простыми
    val coeffsAll = num.coefficients + den.coefficients
    val mult = coeffsAll.fold(1L) { acc, c -> lcm(acc, c.den) }
    // The fold starts at 0 because gcd(0, a) = a, and zero coefficients are skipped.
    val ints = coeffsAll.filterNot { it.isZero }.fold(0L) { g, c ->
        gcd(g, mulExact(c.num, mult / c.den))
    }
    // Scaling by mult/gcd makes the coefficients integers and coprime. For example, num 1/2 and
    // den 3/4 give mult 4, scaled values 2 and 3, gcd 1, so both are multiplied by 4.
    val cur = Fraction.of(mult, ints)
    if (cur != Fraction.ONE) { num = num.times(cur); den = den.times(cur) }
    val numP = if (num.terms >= 2) paren(naturalPieces(num)) else naturalPieces(num)
    val one = den == Polynomial.constant(Fraction.ONE)
    val denP = if (rootMod) {
        // λ·(u)·√u; единичный λ не пишется
        val coef = if (one) emptyList() else listOf(Piece.Plain(den.coefficient(0).short()))
        paren(coef + paren(under) + surd)
    } else if (one) {
        surd
    } else if (den.isConstant) {
        paren(listOf(Piece.Plain(den.coefficient(0).short())) + surd)
    } else {
        val d = if (den.terms >= 2) paren(naturalPieces(den)) else den.pieces()
        paren(d + surd)
    }
    return merge(numP + Piece.Plain("/") + denP)
}
