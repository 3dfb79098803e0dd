/*
 * Builds the step-by-step study of a trigonometric function: its domain, first derivative,
 * critical points, monotonicity and extrema, and optionally its asymptotes and convexity.
 * buildTrig drives the study. It prints the domain and writes f′ through trigLines, first in the
 * raw product-rule form from rawPieces and then in the simplified form from derivativePieces. It
 * then solves f′ = 0 on the carrier with trigZeros, and either reasons over the whole line, asks
 * for a segment, or picks zeros on exactSegment and passes them to signs, runs and extrema.
 * trigFullSteps repeats this pattern one derivative higher for convexity, while trigProbe and
 * niceAngle supply sign test points that favour exact multiples of π.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Domain caption used when f has no tg term (c is zero); DOMAIN_TG is used otherwise.
 */
const val DOMAIN_TRIG = "Найдём область определения: sin x и cos x определены при всех x"
const val DOMAIN_TG = "Найдём область определения: tg x = sin x/cos x, поэтому cos x ≠ 0"
const val TRIG_DERIVATIVE = "Найдём производную: (sin x)′ = cos x, (cos x)′ = −sin x"
/**
 * Used when f has a tg term; buildTrig appends the product-rule clause itself when a or b is not
 * constant.
 */
const val TRIG_DERIVATIVE_TG = "Найдём производную: (sin x)′ = cos x, (cos x)′ = −sin x, (tg x)′ = 1/cos²x"
const val TRIG_PRODUCT = "Найдём производную: (sin x)′ = cos x, (cos x)′ = −sin x, произведение — по правилу (uv)′ = u′v + uv′"
const val TRIG_ZEROS = "Критические точки — где производная равна нулю: в области определения она есть всюду. Решим f′(x) = 0"
const val TRIG_SELECT = "Отберём точки, лежащие на отрезке"
/**
 * Written, and added to the answer, when f′ has zeros but no segment is set, since a periodic zero
 * set cannot be listed in full.
 */
const val ASK_SEGMENT = "Точек, где f′ = 0, бесконечно много — задайте отрезок, чтобы найти промежутки и экстремумы на нём"
private const val SECOND_TRIG = "Вторая производная — производная от производной, по тем же правилам"
private const val ASK_SEGMENT_SECOND = "Точек, где f″ = 0, бесконечно много — задайте отрезок, чтобы найти промежутки выпуклости"

/**
 * Renders r·base, or null when r is zero so callers can drop the term. A rational r goes through
 * times; otherwise the constant's text is prefixed, in parentheses when it contains a space or "/"
 * so that the whole expression multiplies base.
 */
private fun trigTerm(r: ExactPoly, base: String): List<Piece>? {
    if (r.isZero) return null
    r.rational()?.let {
        return times(RationalFunction.of(it), listOf(Piece.Plain(base)))
    }
    val t = r.constant.text()
    val head = if (' ' in t || '/' in t) "($t)" else t
    return listOf(Piece.Plain("$head$base"))
}

/**
 * Renders d/cos²x with the sign in front and the denominator folded in: d = −3/2 gives
 * "−3/(2cos²x)", d = 5 gives "5/cos²x", and zero gives null.
 */
private fun secTerm(d: Fraction): List<Piece>? = when {
    d.isZero -> null
    else -> listOf(Piece.Plain(
        (if (d.negative) "−" else "") + abs(d.num) +
            "/" + (if (d.den == 1L) "cos²x" else "(${d.den}cos²x)")
    ))
}

private fun exactTerm(e: Exact): List<Piece>? =
    if (e.isZero) null else listOf(Piece.Plain(e.text()))

/** Сумма слагаемых; если из двух первое — отрицательный член с cos²x, а второе положительно, они меняются местами. */
private fun natural(terms: List<List<Piece>>): List<Piece> {
    // Only the first piece of each term is inspected, so the rule depends on rendered text:
    // ["−1/cos²x", "2"] is summed as "2" then "−1/cos²x".
    val swap = terms.size == 2 && terms[0].first().text.startsWith("−") &&
        terms[0].first().text.contains("cos²x") && !terms[1].first().text.startsWith("−")
    return sum(if (swap) terms.reversed() else terms)
}

/** Слагаемые производной тригонометрического носителя в натуральном порядке. */
fun Shape.Trig.derivativePieces(): List<Piece> = natural(listOf(
    trigTerm(a, "sin x"),
    trigTerm(b, "cos x"),
    secTerm(d),
    exactTerm(p0)
).filterNotNull())

/** Производная до упрощения: каждое слагаемое по своему правилу. */
private fun rawPieces(trig: Shape.Trig): List<Piece> {
    // Builds the unsimplified f′ in this order: (b·cos x)′ = b′cos x − b·sin x, then (a·sin x)′ =
    // a′sin x + a·cos x, then c/cos²x for the tg term, then the free term p1.
    val terms = mutableListOf<List<Piece>>()
    trigTerm(trig.b.derivative(), "cos x")?.let { terms += it }
    // A single-term b is negated directly; a longer b keeps its own rendering behind a merged
    // leading "−", so the minus applies to the whole factor.
    if (trig.b.terms == 1) trigTerm(-trig.b, "sin x")?.let { terms += it }
    else trigTerm(trig.b, "sin x")?.let { terms += merge(listOf(Piece.Plain("−")) + it) }
    trigTerm(trig.a.derivative(), "sin x")?.let { terms += it }
    trigTerm(trig.a, "cos x")?.let { terms += it }
    secTerm(trig.c)?.let { terms += it }
    exactTerm(trig.p1)?.let { terms += it }
    return natural(terms)
}

/** Шаг с записью производной; для носителя Sec — сведение на общий знаменатель cos²x
 *  с обоснованием знака. */
fun Analysis.trigLines(f: Shape.Trig, d: Shape.Trig, carrier: TrigCarrier, name: String, caption: String): Int {
    // Writes both forms of the derivative into one new step, and distinct prints a form only once
    // when raw and simplified render alike. The step index is returned so callers can add lines to
    // it.
    val s = step(caption)
    val raw = rawPieces(f)
    val simple = d.derivativePieces()
    for (p in listOf(raw, simple).distinct()) line(s, "$name(x) = ", p)
    // For a Sec carrier with nonzero k, the derivative is also written over cos²x; because cos²x >
    // 0, the sign study reduces to secNumerator.
    if (carrier is TrigCarrier.Sec && !carrier.k.isZero) {
        val top = secNumerator(carrier)
        line(s, "$name(x) = (", top, ")/cos²x")
        line(s, "cos²x > 0 при всех x из D(f), поэтому знак $name совпадает со знаком ", top)
    }
    return s
}

/**
 * Renders the numerator k·cos²x + c, where k = ±1 drops the digit and a k containing "/" or a
 * space is put in parentheses. With a negative k and a non-negative free term, the free term goes
 * first: k = −2, c = 3 gives "3 − 2cos²x".
 */
fun secNumerator(c: TrigCarrier.Sec): List<Piece> {
    val t = c.k.text()
    val k = if ('/' in t || ' ' in t) "($t)" else t
    val kc = when {
        k == "1" -> "cos²x"
        k == "−1" -> "−cos²x"
        else -> "${k}cos²x"
    }
    val free = c.c.short()
    val s = if (kc.startsWith("−") && !c.c.negative) "$free − ${kc.removePrefix("−")}"
        else joinTerms(listOf(kc, free))
    return listOf(Piece.Plain(s))
}

/**
 * Text of the expression whose zeros trigZeros solves: the cos²x numerator for Sec carriers, the
 * simplified derivative otherwise.
 */
private fun carrierText(d: Shape.Trig, carrier: TrigCarrier): String {
    if (carrier is TrigCarrier.Sec) return secNumerator(carrier).joinToString("") { it.text }
    return d.derivativePieces().joinToString("") { it.text }
}

/** Пробная точка тригонометрической производной: «хороший» угол πk/n между границами,
 *  иначе — число. Возвращает (x, текст значения, знак). */
fun Analysis.trigProbe(p: Shape.Trig, l: RealValue?, r: RealValue?): Triple<RealValue, String?, Sign> {
    // Falls back to a rational point from testPoint when niceAngle finds no suitable angle.
    val x = niceAngle(l, r) ?: RealValue.Rational(testPoint(l, r, 9))
    // If exact evaluation throws ArithmeticException, the value is recomputed in floating point at
    // the approximate x.
    val v = try {
        p.valueAt(x)
    } catch (ex: ArithmeticException) {
        RealValue.Approximate(p.valueAt(x.approx))
    }
    val e = Exact.of(v)
    if (e != null) {
        // An exact zero counts as PLUS.
        val sign = if (e.signum() < 0) Sign.MINUS else Sign.PLUS
        val text = when {
            v is RealValue.Rational -> "= ${v.value.short()}"
            // Exact forms longer than 12 characters are shown only approximately, which keeps the
            // line short.
            e.text().length <= 12 -> "= ${e.text()} ≈ ${approxText(v.approx)}"
            else -> "≈ ${approxText(v.approx)}"
        }
        return Triple(x, text, sign)
    }
    val y = v.approx
    // A non-finite or near-zero result (below 1e-9) gives no reliable sign, so the probe throws
    // instead of choosing one.
    if (!y.isFinite() || abs(y) < 1e-9)
        throw ArithmeticException("знак f′ не установить")
    // When the rounded text collapses to "0" or "−0", significant supplies more digits; a null
    // from it leaves the value text null.
    val s = approxText(y).takeIf { it != "0" && it != "−0" } ?: significant(y)
    return Triple(x, s?.let { "≈ $it" }, if (y < 0) Sign.MINUS else Sign.PLUS)
}

/**
 * Picks a multiple of π strictly inside (l; r), trying denominators 1, 2, 3, 6, 4, 12 in that
 * order and stopping at the first that yields a candidate. The candidate nearest the midpoint
 * wins, with ties going to the smaller |x|. Example: (0; π) holds no πk, so n = 2 gives π/2. With
 * no bounds the result is 0; with one bound missing it is null.
 */
private fun niceAngle(l: RealValue?, r: RealValue?): RealValue? {
    if (l == null && r == null) return RealValue.Rational(Fraction.ZERO)
    if (l == null || r == null) return null
    val a = Exact.of(l)
    val b = Exact.of(r)
    val mid = (l.approx + r.approx) / 2
    for (n in listOf(1, 2, 3, 6, 4, 12)) {
        // The range is widened by one step on each side, so multiples near both bounds are
        // generated before the strict filter.
        val lo = floor(l.approx * n / Math.PI).toLong() - 1
        val hi = ceil(r.approx * n / Math.PI).toLong() + 1
        val candidates = (lo..hi).map { Exact.PI * Fraction.of(it, n.toLong()) }
        val inside = candidates.filter { x ->
            (if (a != null) x > a else x.approx > l.approx) &&
                (if (b != null) x < b else x.approx < r.approx)
        }
        inside.minWithOrNull(compareBy<Exact> { abs(it.approx - mid) }.thenBy { abs(it.approx) })
            ?.let { return it.toReal() }
    }
    return null
}

/** Исследование тригонометрической f: D(f), f′, критические точки, монотонность и экстремумы. */
internal fun Analysis.buildTrig(): AnalysisLayout {
    // Valid only when shape is Shape.Trig; the cast throws otherwise.
    val f = shape as Shape.Trig
    line(0, "f(x) = ", expr.pieces())
    if (f.c.isZero) {
        val i = step(DOMAIN_TRIG)
        line(i, "D(f) = (−∞; +∞)")
    } else {
        val i = step(DOMAIN_TG)
        line(i, "cos x ≠ 0, x ≠ π/2 + πk, k — целое")
    }
    val d = f.derivative() as Shape.Trig
    val carrier = d.trigCarrier()!!
    val product = !f.a.isConstant || !f.b.isConstant
    val rules = if (f.c.isZero) TRIG_DERIVATIVE
        else TRIG_DERIVATIVE_TG
    trigLines(f, d, carrier, "f′",
        if (product) "$rules, произведение — по правилу (uv)′ = u′v + uv′" else rules)

    val z = trigZeros(carrier, carrierText(d, carrier))
    val s = step(TRIG_ZEROS)
    // When z.none is present, it is printed in place of the equation.
    if (z.equation.isNotEmpty()) line(s, z.none ?: z.equation)
    val everywhere = if (f.c.isZero) "при всех x" else "при всех x из D(f)"
    // Знак f′ без нулей определяется по её значению в x = 0
    val falling = z.isEmpty && Exact.of(d.valueAt(RealValue.Rational(Fraction.ZERO)))
        .let { it != null && it.signum() < 0 }
    // With no zeros, f′ keeps one sign, so monotonicity is stated globally instead of through a
    // sign chart.
    if (z.isEmpty) line(s, "Поэтому f′(x) ${if (falling) "<" else ">"} 0 $everywhere")
    else line(s, (z.roots.map { xIs(it) } + seriesText(z.series).split(" или ")).joinToString(" или ") +
        ", k — целое")

    val seg = exactSegment
    // Without a segment there are three cases: no zeros with tg gives a per-period answer, no
    // zeros without tg gives one sign chart over the whole line, and zeros lead to a request for a
    // segment.
    if (seg == null) {
        if (z.isEmpty && !f.c.isZero) {
            // Без отрезка монотонность описывается на каждом промежутке между асимптотами tg x
            val way = if (falling) MONOTONY_WORDS.minus else MONOTONY_WORDS.plus
            val periods = "на каждом промежутке (−π/2 + πk; π/2 + πk), k — целое"
            val i = step(MONOTONY_WORDS.runs)
            line(i, "f(x) $way $periods")
            answer += "$way $periods".capitalized()
            extrema(emptyList(), emptyList())
            if (full) trigFullSteps(d)
            return finish()
        }
        if (z.isEmpty) {
            val signs = signs(d, emptyList(), MONOTONY_WORDS)
            runs(emptyList(), signs, MONOTONY_WORDS)
            extrema(emptyList(), signs)
            if (full) trigFullSteps(d)
            return finish()
        }
        line(s, ASK_SEGMENT)
        if (!z.isEmpty) answer += "f′(x) = 0 при " +
            (z.roots.map { xIs(it) } + seriesText(z.series).split(" или ")).joinToString(" или ") + ", k — целое"
        answer += ASK_SEGMENT
        if (full) trigFullSteps(d)
        return finish()
    }
    // Zeros are narrowed to those on the segment, and the selection reasoning gets its own step.
    val chosen: List<RealValue> = if (z.isEmpty) emptyList() else {
        val pick = selectOnSegment(z, seg.a, seg.b)
        val sel = step(TRIG_SELECT)
        pick.lines.forEach { line(sel, it) }
        pick.points
    }
    val a0 = seg.a.toReal()
    val b0 = seg.b.toReal()
    // Zeros equal to an endpoint are dropped here, so each endpoint appears once, as a closed
    // excluded point.
    val inside = chosen.filter { !same(it, a0) && !same(it, b0) }
    val points = listOf(LinePoint(a0, excluded = true, closed = true)) +
        inside.map { LinePoint(it, excluded = false) } +
        LinePoint(b0, excluded = true, closed = true)
    val signs = signs(d, points, MONOTONY_WORDS)
    runs(points, signs, MONOTONY_WORDS)
    extrema(points, signs)
    if (full) trigFullSteps(d)
    // segmentSteps runs after the full steps and receives every chosen zero, including any that
    // lie on the endpoints.
    segmentSteps(a0, b0, seg.range, chosen)
    return finish()
}

/** Асимптоты и выпуклость для тригонометрической f. */
fun Analysis.trigFullSteps(d: Shape.Trig) {
    // Asymptotes depend only on the tg term: vertical ones at π/2 + πk when c is nonzero, none
    // otherwise.
    val f = shape as Shape.Trig
    val s = step("Вертикальная асимптота x = a — если вблизи a функция неограниченно растёт по модулю; горизонтальная или наклонная — прямая, к которой график приближается при x → ±∞")
    if (f.c.isZero) line(s, "Вертикальных асимптот нет")
    else line(s, "x = π/2 + πk — вертикальные асимптоты: tg x неограниченно растёт по модулю")
    line(s, "Горизонтальных и наклонных асимптот нет: sin x и cos x колеблются")
    answer += if (f.c.isZero) "Асимптот нет" else "Асимптоты: x = π/2 + πk"
    // The second-derivative study runs inside attempt; when it fails, for example because there is
    // no carrier, solved is false and the fallback step below is written.
    val solved = attempt {
        val d2 = d.derivative() as Shape.Trig
        val carrier = d2.trigCarrier() ?: throw ArithmeticException("f″ не сводится к носителю")
        trigLines(d, d2, carrier, "f″", SECOND_TRIG)
        val z = trigZeros(carrier, carrierText(d2, carrier))
        val zs = step("Выпуклость меняется только там, где f″ = 0: решаем f″(x) = 0")
        if (z.equation.isNotEmpty()) line(zs, z.none ?: z.equation)
        if (!z.isEmpty) line(zs, (z.roots.map { xIs(it) } + seriesText(z.series).split(" или "))
            .joinToString(" или ") + ", k — целое")
        val seg = exactSegment
        // Same case split as in buildTrig, minus the per-period tg branch: no zeros gives one
        // convexity chart over the whole line, and zeros without a segment give a request for one.
        if (seg == null) {
            if (z.isEmpty) { val signs = signs(d2, emptyList(), CONVEXITY_WORDS)
                runs(emptyList(), signs, CONVEXITY_WORDS)
                inflections(emptyList(), signs)
            } else line(zs, ASK_SEGMENT_SECOND)
            return@attempt
        }
        val chosen: List<RealValue> = if (z.isEmpty) emptyList() else {
            val pick = selectOnSegment(z, seg.a, seg.b)
            val sel = step(TRIG_SELECT)
            pick.lines.forEach { line(sel, it) }
            pick.points
        }
        val a0 = seg.a.toReal()
        val b0 = seg.b.toReal()
        val inside = chosen.filter { !same(it, a0) && !same(it, b0) }
        val points = listOf(LinePoint(a0, excluded = true, closed = true)) +
            inside.map { LinePoint(it, excluded = false) } +
            LinePoint(b0, excluded = true, closed = true)
        val signs = signs(d2, points, CONVEXITY_WORDS)
        runs(points, signs, CONVEXITY_WORDS)
        inflections(points, signs)
    }
    if (!solved) {
        val i = step("Вторая производная — производная от производной")
        line(i, "Вторая производная слишком громоздкая для инструмента")
    }
}
