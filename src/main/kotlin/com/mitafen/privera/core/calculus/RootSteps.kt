/*
 * Builds the explanation steps for functions that contain square roots: the domain step, rewriting
 * roots as fractional powers, and the derivative lines for half-power and r·√u shapes, each
 * followed by a line about the derivative's sign. Each Analysis extension opens a step with
 * step(caption), which returns an index, and then adds lines with line(index, …). The derivative
 * builders return that index so callers can add more lines. underPieces keeps a radicand in the
 * notation of the source expression, and signTarget reduces a derivative to a polynomial with the
 * same sign.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.quadratic.mulExact
import com.mitafen.privera.core.steps.Piece

const val DOMAIN_ROOT = "Найдём область определения: выражение под корнем неотрицательно"

const val POWER_FORM = "Запишем корень степенью с дробным показателем: √x — это x в степени 1/2"

const val POWER_DERIVATIVE =
    "Найдём производную: у xⁿ степень спускается множителем и уменьшается на единицу — и при дробном n тоже"

const val ROOT_DERIVATIVE = "Найдём производную: (√u)′ = u′/(2√u)"

const val ROOT_PRODUCT =
    "Найдём производную по правилу произведения: (uv)′ = u′v + uv′, (√u)′ = u′/(2√u)"

const val ROOT_QUOTIENT =
    "Найдём производную по правилу частного: (u/v)′ = (u′v − uv′)/v², (√u)′ = u′/(2√u)"

const val CRITICAL_INSIDE =
    "Критические точки — внутренние точки D(f), где производная равна нулю или не существует. " +
        "Внутри D(f) производная есть, поэтому решаем f′(x) = 0"

const val SECOND_POWER = "Вторая производная — производная от производной, снова по правилу степени"

const val SECOND_ROOT = "Вторая производная — производная от производной, по правилу частного: " +
    "(u/v)′ = (u′v − uv′)/v², (√u)′ = u′/(2√u)"

/** Подкоренное выражение так, как оно записано в исходном выражении, а если не найдено — в естественном виде. */
fun Analysis.underPieces(u: Polynomial): List<Piece> {
    // Finds the first square-root argument of the source expression whose polynomial equals u. An
    // argument that fails to parse or overflows counts as a non-match and does not abort the
    // search.
    val found = expr.sqrtArguments()
        .firstOrNull {
            try {
                it.toPolynomial() == u
            } catch (e: PolynomialSyntaxError) {
                false
            } catch (e: ArithmeticException) {
                false
            }
        }
    // If no argument matches, for example after simplification, u is printed in natural form.
    return found?.let { it.pieces() } ?: naturalPieces(u)
}

/** Корень от подкоренного выражения в исходной записи. */
fun Analysis.rootOf(u: Polynomial): List<Piece> = sqrtPieces(underPieces(u))

/** «u ≥ 0 при x ≥ 3» — условие неотрицательности подкоренного выражения. */
fun nonNegativeText(u: Polynomial, under: List<Piece>): List<Piece> {
    // A bare x gets the short "x ≥ 0" instead of a list of spans.
    if (u == Polynomial.X) return listOf(Piece.Plain("x ≥ 0"))
    val spans = DomainSet.nonNegative(u)
    // A single span with no end on either side means u ≥ 0 everywhere.
    val condition = if (spans.size == 1 && spans[0].from == null && spans[0].to == null) "при всех x"
    else "при " + list(spans.map(::closedCondition))
    return merge(under + Piece.Plain(" ≥ 0 $condition"))
}

/**
 * Spans are closed, and a missing end means the span is unbounded on that side, so a span ending
 * at 3 with no start reads "x ≤ 3".
 */
private fun closedCondition(s: Span): String = when {
    s.from == null -> "x ≤ ${end(s.to!!)}"
    s.to == null -> "x ≥ ${end(s.from)}"
    else -> "${end(s.from)} ≤ x ≤ ${end(s.to)}"
}

/** Шаг области определения: условие неотрицательности каждого подкоренного выражения и итоговое D(f). */
fun Analysis.rootDomainStep() {
    val s = step(DOMAIN_ROOT)
    // Writes one condition line per radicand, then the combined domain.
    for (u in domain.sqrtArguments) line(s, nonNegativeText(u, underPieces(u)))
    line(s, "D(f) = ${domain.text()}")
}

fun Analysis.powerStep(s: Shape.HalfPower) {
    // Nothing to rewrite when every term from halfTerms has an even k.
    if (halfTerms(s.f).all { it.k % 2 == 0 }) return
    val power = halfPieces(s.f, false)
    // Compares the texts so that a power form already identical to the source expression is not
    // shown again.
    if (written(power) == written(expr.pieces())) return
    val i = step(POWER_FORM)
    line(i, "f(x) = ", power)
}

/**
 * Flattens superscripts to "^" and strips their outer parentheses, so a superscript and a caret
 * form of the same exponent compare equal.
 */
private fun written(list: List<Piece>): String =
    list.joinToString("") { if (it is Piece.Sup) "^" + it.text.removeSurrounding("(", ")") else it.text }

/** Шаг производной для степеней с полуцелыми показателями: записи производной и пояснение её знака. */
fun Analysis.halfLines(d: Shape.HalfPower, carrier: Carrier.Half, name: String, words: DerivativeWords): Int {
    // A denominator of positive degree adds a third, fractional form of the derivative.
    val fraction = d.f.den.degree > 0
    val lists = listOf(halfPieces(d.f, false), halfPieces(d.f, true)) +
        if (fraction) listOf(halfFraction(d.f)) else emptyList()
    val s = step(words.power)
    // distinct drops forms that came out identical, so no line is printed twice.
    for (p in lists.distinct()) line(s, "$name(x) = ", p)
    if (fraction) {
        val n = carrier.d.num
        // With a constant numerator and √x > 0, the sign of the numerator's leading coefficient
        // fixes the sign of the derivative.
        if (n.isConstant) line(
            s,
            "√x > 0 при x > 0, поэтому $name(x) ${if (n.leading.negative) "<" else ">"} 0 при x > 0",
        )
        else line(s, "√x > 0 при x > 0, поэтому знак $name совпадает со знаком ", halfNumerator(d.f))
    }
    return s
}

/**
 * Пояснение к нулям числителя производной через t = √x, если в нём есть нечётные степени;
 * отрицательные t отбрасываются.
 */
fun halfLead(c: Carrier): String? {
    // Returns null unless the carrier is Half and its numerator is not constant.
    if (c !is Carrier.Half || c.d.num.isConstant) return null
    val n = c.d.num
    // Needs a nonzero coefficient at an odd index; if there is none, no note is written.
    if (n.coefficients.withIndex().none { it.index % 2 != 0 && !it.value.isZero }) return null
    // Zero roots are dropped.
    val roots = Roots.factor(n).roots.map { it.value }.filter { it.approx != 0.0 }
    // For degree 1 the root is stated as a value of √x directly; higher degrees go through the
    // substitution t = √x.
    val parts = if (n.degree == 1) roots.map { t ->
        if (t.approx < 0.0) "√x ${t.relation()} ${t.text()} — не подходит: √x ≥ 0"
        else "√x ${t.relation()} ${t.text()}, ${xIs(SQUARE.valueAt(t))}"
    } else roots.map { t ->
        val x = SQUARE.valueAt(t)
        // Negative roots are rejected because √x, and so t, cannot be negative.
        if (t.approx < 0.0) "t ${t.relation()} ${t.text()} < 0 — не подходит"
        else "t ${t.relation()} ${t.text()}, x = t² ${x.relation()} ${x.text()}"
    }
    // Returns null when every root was zero.
    if (parts.isEmpty()) return null
    return (if (n.degree == 1) "" else "Пусть t = √x, t ≥ 0: ") + parts.joinToString("; ")
}

/** Первый из r·uʲ (j от 0 до 3), что оказался многочленом, в примитивном виде; иначе null. */
private fun signTarget(r: RationalFunction, u: Polynomial): Polynomial? = try {
    // Tries j = 0, 1, 2, 3 in order and stops at the first product that reduces to a polynomial;
    // an overflow makes the whole result null.
    val p = (0..3).firstNotNullOfOrNull {
        r.times(RationalFunction.of(u.pow(it))).reduced().takeIf { f -> f.isPolynomial }?.num
    }
    p?.let(::primitive)
} catch (e: ArithmeticException) {
    null
}

/** Многочлен с целыми взаимно простыми коэффициентами, пропорциональный p с положительным множителем. */
private fun primitive(p: Polynomial): Polynomial {
    if (p.isZero) return p
    // l is the lcm of all denominators and g is the gcd of the numerators scaled to l. For (1/2)x
    // + 1/3: l = 6, the scaled numerators are 3 and 2, g = 1, and the result is 3x + 2.
    val l = p.coefficients.fold(1L) { acc, c -> lcm(acc, c.den) }
    val g = p.coefficients.filter { !it.isZero }.fold(0L) { acc, c -> gcd(acc, mulExact(c.num, l / c.den)) }
    return p.times(Fraction.of(l, g))
}

/** Шаг производной для выражений с √u: запись производной по подходящему правилу и пояснение знака. */
fun Analysis.radicalLines(f: Shape.Radical, d: Shape.Radical, name: String, words: DerivativeWords): Int {
    val under = underPieces(f.u)
    val root = sqrtPieces(under)
    val chain = chainFraction(f.u.derivative(), root)
    // If r·u reduces to a polynomial m, then r = m/u and r·√u = m/√u, which is differentiated by
    // the quotient rule over u.
    val m = f.r.times(RationalFunction.of(f.u)).reduced()
    val (caption, raw) = when {
        // A constant r of 1 or −1 skips writing the factor.
        f.r.isPolynomial && f.r.num.isConstant -> words.root to when (f.r.num.coefficient(0)) {
            Fraction.ONE -> chain
            -Fraction.ONE -> merge(listOf(Piece.Plain("−")) + chain)
            else -> product(f.r, chain)
        }
        f.r.isPolynomial -> words.rootProduct to radicalLinesProductRaw(f, root, chain)
        m.isPolynomial -> {
            // u is parenthesised unless it is a single term with coefficient 1.
            val over = if (f.u.terms == 1 && f.u.leading == Fraction.ONE) under
            else listOf(Piece.Plain("(")) + under + Piece.Plain(")")
            words.rootQuotient to merge(
                listOf(Piece.Plain("(")) +
                    operand(m.num.derivative(), true) + Piece.Plain(" · ") + root +
                    Piece.Plain(" − ") + operand(m.num, false) + Piece.Plain(" · ") + chain +
                    Piece.Plain(")/") + over,
            )
        }
        else -> words.rootProduct to radicalLinesProductRaw(f, root, chain)
    }
    val s = step(caption)
    // The raw rule-based form comes first, then the simplified one; identical forms are printed
    // once.
    for (p in listOf(raw, radicalPieces(d.r, f.u, under)).distinct()) line(s, "$name(x) = ", p)
    val where = if (domain.whole) "при всех x" else "внутри D(f)"
    // If no polynomial target is found, no sign line is written.
    signTarget(d.r, f.u)?.let { target ->
        if (target.isConstant)
            line(
                s,
                root,
                " > 0 $where, поэтому $name(x) ${if (target.leading.negative) "<" else ">"} 0 $where",
            )
        else
            line(
                s,
                root,
                " > 0 $where, поэтому знак $name совпадает со знаком ",
                naturalPieces(target),
            )
    }
    return s
}

// Производная произведения r·√u: r′·√u + r·(√u)′
private fun radicalLinesProductRaw(f: Shape.Radical, root: List<Piece>, chain: List<Piece>): List<Piece> =
    sum(listOf(product(f.r.reducedDerivative(), root), product(f.r, chain)))
