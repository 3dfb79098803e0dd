/*
 * Builds the step text for derivatives written as sums of terms c·e^{mx}, where each polynomial
 * coefficient of degree i becomes a power e^{(i+shift)x}. ePoly renders such a sum as Piece lists,
 * and unitPieces renders the remaining polynomial factor, factored into powered brackets when
 * possible. expTLines prints the raw derivative, then a form with the lowest e-power and the
 * content pulled out, then a sign conclusion. expTLead describes the roots of that polynomial part
 * as equations in e^{x}.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.gcd
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs

// Производные вида e^{mx}·P(x): выносим общую степень e, чтобы видеть нули и знаки
const val EXP_T_DERIVATIVE = "Найдём производную: производная степени e — она сама, умноженная на производную показателя. Вынесем общую степень e — так видны нули и знаки"

/**
 * The result is e raised to m·x, built from the monomial m·x.
 */
private fun eOfX(m: Int): List<Piece> = ePieces(Polynomial.monomial(Fraction.of(m), 1))

/**
 * Terms go from the highest degree down, and zero coefficients are skipped. Example: 2 − 3t with
 * shift 1 gives "−3e^{2x} + 2e^{x}".
 */
fun ePoly(p: Polynomial, shift: Int = 0): List<Piece> {
    if (p.isZero) return listOf(Piece.Plain("0"))
    val out = mutableListOf<Piece>()
    for (i in p.degree downTo 0) {
        val c = p.coefficient(i); if (c.isZero) continue
        // A leading minus gets no spaces; later signs are padded as " − " or " + ".
        out += Piece.Plain(if (out.isEmpty()) (if (c.negative) "−" else "") else (if (c.negative) " − " else " + "))
        val a = if (c.negative) -c else c; val m = i + shift
        out += if (m == 0) listOf(Piece.Plain(a.short())) else {
            // A unit coefficient is dropped. A fraction with no integer or decimal form gets a
            // trailing space so it stays apart from the e-power.
            val coef = if (a == Fraction.ONE) "" else if (a.isInteger || a.decimal() != null) a.short() else "${a.short()} "
            listOf(Piece.Plain(coef)) + eOfX(m)
        }
    }
    return merge(out)
}

private fun ePolyNatural(p: Polynomial): List<Piece> {
    val c = p.coefficient(0)
    // A two-term polynomial with a negative leading term and a positive constant is written
    // constant-first: −2t + 3 becomes "3 − 2e^{x}".
    if (p.terms == 2 && p.leading.negative && c > Fraction.ZERO)
        return merge(listOf(Piece.Plain("${c.short()} − ")) + ePoly(-(p - Polynomial.constant(c))))
    return ePoly(p)
}

/** Множитель без экспоненты: разложение на скобки со степенями, если оно есть,
 *  иначе многочлен целиком (в скобках при [wrap]). */
private fun unitPieces(unit: Polynomial, wrap: Boolean): List<Piece> {
    // The factorization is used only if it shows two or more factors or a repeated one. An
    // ArithmeticException falls back to the plain polynomial.
    val f = try { Roots.factor(unit).takeIf { it.factors.size >= 2 || (it.factors.singleOrNull()?.power ?: 1) > 1 } } catch (_: ArithmeticException) { null }
    if (f == null) return if (wrap) listOf(Piece.Plain("(")) + ePolyNatural(unit) + Piece.Plain(")") else ePolyNatural(unit)
    val sign = when {
        f.constant == Fraction.ONE -> emptyList()
        f.constant == -Fraction.ONE -> listOf(Piece.Plain("−"))
        else -> listOf(Piece.Plain(f.constant.short()))
    }
    return merge(sign + f.factors.flatMap { fp ->
        listOf(Piece.Plain("(")) + ePoly(fp.polynomial) + Piece.Plain(")") +
            if (fp.power > 1) listOf(Piece.Sup(fp.power.toString())) else emptyList()
    })
}

fun Analysis.expTLines(d: Shape.ExpT, name: String, words: DerivativeWords): Int {
    val (nRaw, shift) = d.laurent()
    val raw = ePoly(nRaw, shift)
    // low is the index of the lowest nonzero coefficient. Its power is factored out as
    // e^{(low+shift)x}.
    val low = (0..nRaw.degree).first { !nRaw.coefficient(it).isZero }
    val g = Polynomial.of(nRaw.coefficients.drop(low))
    // примитивная часть: g = k·unit, k — содержание g
    val l = g.coefficients.fold(1L) { acc, c -> lcm(acc, c.den) }
    // The content is gcd(numerators scaled to the common denominator l) / l. Example: 2/3 + (4/3)t
    // gives l = 3, gcd(2, 4) = 2, so k = 2/3 and unit = 1 + 2t.
    val c0 = g.coefficients.fold(0L) { acc, c -> gcd(acc, abs(c.num * (l / c.den))) }
    val k = Fraction.of(c0, l)
    // k is positive because it is built from absolute values, so the sign of g stays in unit.
    val unit = g * (Fraction.ONE / k)
    val m = low + shift
    val head = (if (k == Fraction.ONE) emptyList() else listOf(Piece.Plain(k.short()))) +
        (if (m == 0) emptyList() else eOfX(m))
    val factored = if (unit.isConstant)
        // вынесен весь множитель — остаётся только знак
        merge((if (unit.leading.negative) listOf(Piece.Plain("−")) else emptyList()) + head.ifEmpty { listOf(Piece.Plain("1")) })
    else merge(head + unitPieces(unit, wrap = true))
    val s = step(words.expT)
    line(s, name + "(x) = ", raw)
    // The factored form is printed only when it differs from the raw form.
    if (factored != raw) line(s, name + "(x) = ", factored)
    if (unit.isConstant) {
        val sg = if (unit.leading.negative) "<" else ">"
        if (m == 0) line(s, "Поэтому " + name + "(x) $sg 0 при всех x")
        else line(s, eOfX(m), " > 0 при всех x, поэтому " + name + "(x) $sg 0 при всех x")
    } else if (m == 0) line(s, "Знак " + name + " совпадает со знаком ", unitPieces(unit, wrap = false))
    else line(s, eOfX(m), " > 0 при всех x, поэтому знак " + name + " совпадает со знаком ", unitPieces(unit, wrap = false))
    return s
}

fun expTLead(c: Carrier): String? {
    if (c !is Carrier.ExpT) return null
    val nRaw = c.d.num
    val low = (0..nRaw.degree).first { !nRaw.coefficient(it).isZero }
    val g = Polynomial.of(nRaw.coefficients.drop(low))
    // A constant polynomial part has no roots to report.
    if (g.isConstant) return null
    val roots = Roots.factor(g).roots.map { it.value }
    if (roots.isEmpty()) return null
    // For a linear g, the text speaks of e^{x} directly. For higher degrees it uses t = e^{x}.
    // Negative roots are rejected in both cases because e^{x} > 0.
    val body = if (g.degree == 1) {
        roots.map { r -> if (r.approx < 0) "e^{x} = ${r.text()} — не подходит: e^{x} > 0"
            else "e^{x} ${r.relation()} ${r.text()}, ${xIs(lnPoint(r))}" }
    } else roots.map { r ->
        if (r.approx < 0) "t ${r.relation()} ${r.text()} < 0 — не подходит"
        else "t ${r.relation()} ${r.text()}, ${xIs(lnPoint(r))}"
    }
    val head = if (g.degree == 1) "" else "Пусть t = e^{x}, t > 0: "
    return head + body.joinToString("; ")
}
