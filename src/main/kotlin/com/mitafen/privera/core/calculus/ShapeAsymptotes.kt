/*
 * Finds vertical asymptotes, boundary points with a finite limit, and end behaviour for the
 * exponential, logarithmic and root shapes, and writes them out as solution steps. shapeAsymptotes
 * picks a builder by shape kind. Every builder returns a ShapeAsymptotes: its vertical and finite
 * lists pair a point with a side label from side(), and its ends hold one EndLine per infinite
 * direction or one for both. An EndLine with null text records that no line exists and carries
 * only its explanation.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs
import kotlin.math.absoluteValue

/** Асимптоты: вертикальные и конечные (значение, текст) и концевые прямые. */
class ShapeAsymptotes(
  val vertical: List<Pair<RealValue, String>>,
  val finite: List<Pair<RealValue, String>>,
  val ends: List<EndLine>
)

private fun arrow(side: Side) = when (side) {
    Side.MINUS -> "x → −∞"
    Side.PLUS -> "x → +∞"
    Side.BOTH -> "x → ±∞"
}

/**
 * A span ending at x puts the domain on the left of x, and a span starting at x puts it on the
 * right. Both together give an empty, two-sided label, a starting span alone gives "справа", and
 * every other case gives "слева".
 */
private fun side(domain: DomainSet, x: RealValue): String {
    val left = domain.spans.any { it.to != null && same(it.to, x) }
    val right = domain.spans.any { it.from != null && same(it.from, x) }
    return when {
        left && right -> ""
        right -> "справа"
        else -> "слева"
    }
}

/**
 * Rational, Trig and Scaled shapes stop with error() and return no result. The PowA and ExpT
 * builders return no points, so withHoles appends the domain's excluded points to finite with
 * empty labels.
 */
fun Analysis.shapeAsymptotes(): ShapeAsymptotes = when (val s = shape) {
    is Shape.Exp -> expAsymptotes(this, s)
    is Shape.Log -> logAsymptotes(this, s)
    is Shape.Rational -> error("асимптоты дроби — Asymptotes.kt")
    is Shape.HalfPower, is Shape.Radical -> rootAsymptotes(s)
    is Shape.Trig -> error("асимптоты тригонометрии — TrigSteps.kt")
    is Shape.LogA -> {
        val zeros = distinctRoots(s.p)
        // нули аргумента логарифма — вертикальные асимптоты, прочие границы — выколотые точки
        val (vertical, holes) = domain.boundaries.partition { b -> zeros.any { same(it, b) } }
        ShapeAsymptotes(
            vertical.map { it to side(domain, it) },
            holes.map { it to "" },
            growingEnds(),
        )
    }
    is Shape.PowA -> powAAsymptotes(s).withHoles(domain)
    is Shape.ExpT -> expTAsymptotes(s).withHoles(domain)
    is Shape.Scaled -> error("асимптоты ищут у функции, а не у производной")
}

/** Добавляет выколотые точки области к конечным. */
private fun ShapeAsymptotes.withHoles(d: DomainSet) =
    ShapeAsymptotes(vertical, finite + d.excluded.map { it to "" }, ends)

/**
 * The domain is open to −∞ when its first span has no lower end, and open to +∞ when its last span
 * has no upper end; first() and last() need at least one span. A bounded domain gives no record.
 * Otherwise one record covers one side or both, with zero slope and intercept and null text.
 */
private fun Analysis.growingEnds(): List<EndLine> {
    val minus = domain.spans.first().from == null
    val plus = domain.spans.last().to == null
    val side = when {
        minus && plus -> Side.BOTH
        minus -> Side.MINUS
        plus -> Side.PLUS
        else -> return emptyList()
    }
    return listOf(EndLine(
        side, 0.0, 0.0, null,
        listOf(Piece.Plain(
            "При ${arrow(side)} f(x) неограниченно растёт по модулю — асимптоты нет",
        )),
    ))
}

/** Асимптоты форм корня: только на концах области. */
fun Analysis.rootAsymptotes(s: Shape): ShapeAsymptotes = when (s) {
    is Shape.HalfPower -> ShapeAsymptotes(emptyList(), emptyList(), listOf(halfEnd(s.f.num)))
    is Shape.Radical -> ShapeAsymptotes(emptyList(), emptyList(), radicalEnds(this, s))
    else -> error("асимптоты корня — только у форм корня")
}

private fun plusEnd(reason: String) =
    EndLine(Side.PLUS, 0.0, 0.0, null, listOf(Piece.Plain(reason)))

/**
 * f is the HalfPower numerator, whose index i stands for (√x)^i, since rootShape builds it as
 * one(t²) + t·beta(t²) with t = √x. Only the +∞ end is reported.
 */
private fun halfEnd(f: Polynomial): EndLine {
    val n = f.degree
    val inf = if (f.isZero || !f.leading.negative) "+∞" else "−∞"
    // With no odd powers of √x, f is a polynomial p in x with p_i = f_2i. A degree of 2 or more
    // grows without bound, and a lower degree is the line itself: f = 3 + 2t² gives p = 3 + 2x, an
    // oblique line with slope 2 and intercept 3.
    if ((0..n).all { it % 2 == 0 || f.coefficient(it).isZero }) {
        val p = Polynomial.of((0..n / 2).map { f.coefficient(2 * it) })
        if (p.degree >= 2) return plusEnd("При x → +∞ f(x) неограниченно растёт по модулю — асимптоты нет")
        val text = lineText(p)
        val kind = if (p.degree == 1) "наклонная" else "горизонтальная"
        return EndLine(
            Side.PLUS, p.coefficient(1).toDouble(), p.coefficient(0).toDouble(), text,
            listOf(Piece.Plain(
                "При x → +∞ f(x) = ${text.removePrefix("y = ")}: $text — $kind асимптота при x → +∞",
            )),
        )
    }
    return when (n) {
        1 -> plusEnd("При x → +∞ f(x) → $inf — асимптот нет")
        // Here f = a·x + b·√x + c, so f/x → a but f − a·x keeps the b·√x term. For f = t² + 2t (x
        // + 2√x), a = 1 is positive, so the text subtracts the x term, and b = 2 is positive, so
        // the tail is +∞.
        2 -> {
            val a = f.leading
            val ax = (if (a.negative) " + " else " − ") + term(if (a.negative) a.unaryMinus() else a, 1)
                .joinToString(separator = "") { it.text }
            val tail = if (f.coefficient(1).negative) "−∞" else "+∞"
            plusEnd("При x → +∞ f(x)/x → ${a.short()}, но f(x)$ax → $tail — асимптот нет")
        }
        else -> plusEnd("При x → +∞ f(x)/x → $inf — горизонтальной и наклонной асимптот нет")
    }
}

/**
 * For f = c + r·√u as rootShape builds it, the infinite sides use the same first/last span test as
 * growingEnds.
 */
private fun radicalEnds(analysis: Analysis, s: Shape.Radical): List<EndLine> {
    val minus = analysis.domain.spans.first().from == null
    val plus = analysis.domain.spans.last().to == null
    // при постоянном r и a > 0 корень √(ax² + bx + …) на бесконечности ведёт себя как линейная функция
    val oblique = s.r.isPolynomial && s.r.num.isConstant
        && s.u.degree == 2 && !s.u.leading.negative
    // When r is constant and u is quadratic with a positive leading coefficient, each infinite
    // side gets its own line from radicalLine. Any other radical gets a single record with no
    // line.
    if (oblique) {
        return listOfNotNull(
            if (minus) radicalLine(s, Side.MINUS) else null,
            if (plus) radicalLine(s, Side.PLUS) else null,
        )
    }
    val side = when {
        minus && plus -> Side.BOTH
        minus -> Side.MINUS
        plus -> Side.PLUS
        else -> return emptyList()
    }
    return listOf(EndLine(
        side, 0.0, 0.0, null,
        listOf(Piece.Plain(
            "При ${arrow(side)} f(x) неограниченно растёт по модулю — асимптоты нет",
        )),
    ))
}

/**
 * √(ax² + bx + …) behaves like √a·|x + b/(2a)|, so the slope is ±√a·r and the intercept is
 * slope·b/(2a) + c, with the minus sign at −∞. For √(x² + 2x): +∞ gives k = 1, free = 1 (y = x +
 * 1), and −∞ gives k = −1, free = −1 (y = −x − 1).
 */
private fun radicalLine(s: Shape.Radical, side: Side): EndLine {
    val a = s.u.leading
    val b = s.u.coefficient(1)
    val sign = if (side == Side.PLUS) Fraction.ONE else Fraction.ONE.unaryMinus()
    val k = sqrtOf(RealValue.Rational(a)) * RealValue.Rational(s.r.num.coefficient(0) * sign)
    val free = k * RealValue.Rational(b / (a * Fraction.of(2))) + s.c
    val text = "y = ${slopeText(k, free)}"
    return EndLine(
        side, k.approx, free.approx, text,
        listOf(Piece.Plain(
            "При ${arrow(side)} f(x) − (${text.removePrefix("y = ")}) → 0: $text — наклонная асимптота ${side.text}",
        )),
    )
}

/** Запись kx + b: через lineText, если оба коэффициента рациональны, иначе по частям. */
private fun slopeText(k: RealValue, free: RealValue): String {
    if (k is RealValue.Rational && free is RealValue.Rational) {
        return lineText(Polynomial.of(listOf(free.value, k.value))).removePrefix("y = ")
    }
    val kt = k.text()
    // Here k is irrational, so its text sets the form. "1" and "−1" become x and −x, and a text
    // with '/' or a space is bracketed before x. A rational k is written directly before x, and
    // any other text is joined with a dot, as in √2·x.
    val kx = when {
        kt == "1" -> "x"
        kt == "−1" -> "−x"
        kt.contains('/') || kt.contains(' ') -> "($kt)x"
        k is RealValue.Rational -> "${kt}x"
        else -> "$kt·x"
    }
    return if (free is RealValue.Rational && free.value.isZero) kx else joinTerms(listOf(kx, free.text()))
}

/** Вертикальные — полюсы r, прочие выколотые точки области — конечные. */
private fun expAsymptotes(analysis: Analysis, s: Shape.Exp): ShapeAsymptotes {
    val poles = distinctRoots(s.r.den)
    val vertical = poles.map { it to "" }
    val finite = analysis.domain.excluded
        .filter { e -> poles.none { same(it, e) } }
        .map { it to "" }
    val c = s.c.short()
    val lead = s.g.leading
    // f = r·e^g + c, where g has degree 1 or 2. For linear g, e^g → 0 on the side where g → −∞: a
    // negative slope puts that side at +∞ and growth at −∞. For quadratic g, a negative leading
    // coefficient sends e^g to 0 on both sides; otherwise both sides grow.
    val ends = if (s.g.degree == 1) {
        if (lead.negative) {
            listOf(expGrowsEnd(Side.MINUS), expZeroEnd(s, c, Side.PLUS))
        } else {
            listOf(expZeroEnd(s, c, Side.MINUS), expGrowsEnd(Side.PLUS))
        }
    } else {
        listOf(if (lead.negative) expZeroEnd(s, c, Side.BOTH) else expGrowsEnd(Side.BOTH))
    }
    return ShapeAsymptotes(vertical, finite, ends)
}

/** Кратность корня p в x; 0, если p не обращается в ноль. */
private fun multiplicity(p: Polynomial, x: RealValue): Int = try {
    Roots.factor(p).roots.firstOrNull { same(it.value, x) }?.multiplicity ?: 0
} catch (e: ArithmeticException) {
    // When factoring throws, the fallback only tells whether x is a root, so any root counts with
    // multiplicity 1.
    if (distinctRoots(p).any { same(it, x) }) 1 else 0
}

/**
 * Граница области — вертикальная асимптота, если это полюс или суммарный коэффициент
 * при логарифмах в ней не равен нулю; иначе предел конечен.
 */
private fun logAsymptotes(analysis: Analysis, s: Shape.Log): ShapeAsymptotes {
    val vertical = mutableListOf<Pair<RealValue, String>>()
    val finite = mutableListOf<Pair<RealValue, String>>()
    val r1 = s.r1
    val poles = distinctRoots(s.r0.den) + r1?.let { distinctRoots(it.den) }.orEmpty()
    for (x in analysis.domain.boundaries) {
        val pole = poles.any { same(it, x) }
        // coef sums, over the logarithms that vanish at x, each coefficient times the root's
        // multiplicity. For 2·ln(x − 1) − ln((x − 1)²) at x = 1 this is 2·1 − 1·2 = 0, so the
        // singularities cancel and the point is finite unless it is a pole.
        var coef = 0.0
        for (t in s.logs) coef += t.c.toDouble() * multiplicity(t.p, x)
        // u is non-null whenever r1 is, since shape() sets both from the same log term. A
        // tolerance of 1e-9 below treats a near-zero floating sum as cancelled.
        r1?.let { if (multiplicity(s.u!!, x) > 0) coef += it.valueAt(x.approx) }
        if (pole || abs(coef) > 1e-9) vertical += x to side(analysis.domain, x)
        else finite += x to side(analysis.domain, x)
    }
    val sides = listOfNotNull(
        if (analysis.domain.spans.first().from == null) Side.MINUS else null,
        if (analysis.domain.spans.last().to == null) Side.PLUS else null,
    )
    val side = when {
        sides.size == 2 -> Side.BOTH
        sides.isEmpty() -> null
        else -> sides.single()
    }
    return ShapeAsymptotes(vertical, finite, side?.let { listOf(logEnd(s, it)) }.orEmpty())
}

private fun logEnd(s: Shape.Log, side: Side): EndLine {
    val none = "При ${arrow(side)} ln растёт неограниченно — горизонтальной и наклонной асимптот нет"
    val grows = "При ${arrow(side)} f(x) неограниченно растёт по модулю — асимптоты нет"
    val faster = "При ${arrow(side)} f(x) неограниченно растёт по модулю — горизонтальной и наклонной асимптот нет"
    val r1 = s.r1
    // l1 is the limit of r1 at infinity: 0 when r1 is proper, and the ratio of leading
    // coefficients when the degrees are equal. A higher numerator degree makes r1·ln u unbounded,
    // and that is reported at once.
    val l1 = when {
        r1 == null || r1.num.degree < r1.den.degree -> Fraction.ZERO
        r1.num.degree == r1.den.degree -> r1.num.leading / r1.den.leading
        else -> return EndLine(side, 0.0, 0.0, null, listOf(Piece.Plain(grows)))
    }
    // Since ln|p| = deg p·ln|x| + ln|lead| + o(1), growth is the total coefficient of ln|x| at
    // infinity. For ln(x² + 1) − 2·ln x it is 1·2 − 2·1 = 0, so the logarithms settle to a
    // constant.
    var growth = Fraction.ZERO
    for (t in s.logs) growth += t.c * Fraction.of(t.p.degree.toLong())
    s.u?.let { growth += l1 * Fraction.of(it.degree.toLong()) }
    val line = s.r0.asymptotes().line
    // A non-zero growth rules out any line; only the wording depends on whether r0 has a line.
    if (!growth.isZero) return EndLine(side, 0.0, 0.0, null, listOf(Piece.Plain(if (line == null) faster else none)))
    if (line == null) return EndLine(side, 0.0, 0.0, null, listOf(Piece.Plain(grows)))
    // The absolute leading coefficients of the log arguments give the constant that the log part
    // tends to. That constant is added to r0's line, both in the text and in the numeric
    // intercept.
    val leads = s.logs.map { it.c to it.p.leading } + listOfNotNull(s.u?.let { l1 to it.leading })
    val limit = logValue(Fraction.ZERO, mergedLogs(leads.map { it.first to Fraction.of(it.second.num.absoluteValue, it.second.den) }))
    val base = lineText(line)
    val shown = when {
        limit is RealValue.Rational -> base
        line.isZero -> "y = ${limit.text()}"
        else -> "y = ${joinTerms(listOf(base.removePrefix("y = "), limit.text()))}"
    }
    val k = line.coefficient(1).toDouble()
    val b = line.coefficient(0).toDouble() + limit.approx
    val kind = if (line.degree == 1) "наклонная" else "горизонтальная"
    val tendsTo = if (line.degree == 1) "f(x) − (${shown.removePrefix("y = ")}) → 0"
                  else "f(x) → ${shown.removePrefix("y = ")}"
    return EndLine(
        side, k, b, shown,
        listOf(Piece.Plain("При ${arrow(side)} $tendsTo: $shown — $kind асимптота ${side.text}")),
    )
}

/**
 * Writes one step with a line for each vertical point, each finite point and each end. The "no
 * vertical asymptotes" line appears only when both point lists are empty. The answer names
 * vertical asymptotes and the ends that have line text; finite points never appear in it.
 */
fun Analysis.shapeAsymptoteSteps() {
    val s = step("Вертикальная асимптота x = a — если вблизи a функция неограниченно растёт по модулю; " +
        "горизонтальная или наклонная — прямая, к которой график приближается при x → ±∞")
    val a = shapeAsymptotes()
    if (a.vertical.isEmpty() && a.finite.isEmpty()) line(s, "Вертикальных асимптот нет")
    for ((x, side) in a.vertical) {
        line(s, "${xIs(x)} — вертикальная асимптота: ${nearText(x, side)} f(x) " +
            "неограниченно растёт по модулю")
    }
    for ((x, side) in a.finite) {
        line(s, "${xIs(x)} — не асимптота: ${nearText(x, side)} f(x) стремится " +
            "к конечному числу")
    }
    for (e in a.ends) line(s, e.reason)
    val names = a.vertical.map { xIs(it.first) } +
        a.ends.mapNotNull { e -> e.text?.let { "$it ${e.side.text}" } }
    answer += if (names.isEmpty()) "Асимптот нет"
              else "Асимптоты: " + names.joinToString(", ")
}

/** f(x) = a^{p(x)} + c: y = c — горизонтальная асимптота там, где a^{p(x)} → 0. */
private fun powAAsymptotes(s: Shape.PowA): ShapeAsymptotes {
    val c = s.c.short()
    val down = s.a > Fraction.ONE
    val lead = s.p.leading
    // f = k·a^p + c, and a^p → 0 where p·ln a → −∞. For linear p, a = 2 with p = x gives y = c at
    // −∞ and growth at +∞, while a = 1/2 swaps the two. For quadratic p, both sides vanish when
    // the leading coefficient is negative with a > 1.
    val ends = if (s.p.degree == 1) {
        if ((lead > Fraction.ZERO) == down) listOf(powAZeroEnd(s, c, Side.MINUS), powAGrowsEnd(Side.PLUS))
        else listOf(powAGrowsEnd(Side.MINUS), powAZeroEnd(s, c, Side.PLUS))
    } else {
        listOf(if (lead.negative == down) powAZeroEnd(s, c, Side.BOTH) else powAGrowsEnd(Side.BOTH))
    }
    return ShapeAsymptotes(emptyList(), emptyList(), ends)
}

/**
 * Многочлен от eˣ: при x → −∞ предел конечен, если нет отрицательных степеней,
 * при x → +∞ — если нет положительных.
 */
private fun expTAsymptotes(s: Shape.ExpT): ShapeAsymptotes {
    // Index i of num stands for the power shift + i of eˣ, and index −shift holds the free term.
    // At −∞ the limit is finite only with no negative powers; at +∞ it is finite only with no
    // positive powers.
    val (num, shift) = s.laurent()
    val element = (0..num.degree).first { !num.coefficient(it).isZero }
    val low = shift + element
    val high = shift + num.degree
    val free = num.coefficient(-shift)
    val minus = if (low >= 0) expTLevelEnd(free, Side.MINUS, ePieces(Polynomial.X))
                else expTGrowsEnd(Side.MINUS)
    val plus = if (high <= 0) expTLevelEnd(free, Side.PLUS, ePieces(Polynomial.X.unaryMinus()))
               else expTGrowsEnd(Side.PLUS)
    return ShapeAsymptotes(emptyList(), emptyList(), listOf(minus, plus))
}

private fun expZeroEnd(s: Shape.Exp, c: String, side: Side) = EndLine(
    side, 0.0, s.c.toDouble(), "y = $c",
    merge(
        listOf(Piece.Plain("При ${arrow(side)} ") as Piece) + ePieces(s.g) +
            Piece.Plain(" → 0 быстрее любой степени x, поэтому f(x) → $c: y = $c — горизонтальная асимптота ${side.text}"),
    ),
)

/**
 * powAGrowsEnd and expTGrowsEnd build the same no-line record as this one.
 */
private fun expGrowsEnd(side: Side) = EndLine(
    side, 0.0, 0.0, null,
    listOf(Piece.Plain("При ${arrow(side)} f(x) неограниченно растёт по модулю — асимптоты нет")),
)

/** «при x → a» с уточнением стороны, если оно есть. */
private fun nearText(x: RealValue, side: String): String =
    "при x → ${end(x)}" + if (side.isEmpty()) "" else " $side"

private fun powAZeroEnd(s: Shape.PowA, c: String, side: Side) = EndLine(
    side, 0.0, s.c.toDouble(), "y = $c",
    merge(
        listOf(Piece.Plain("При ${arrow(side)} ") as Piece) + powPieces(s.text, s.p) +
            Piece.Plain(" → 0, поэтому f(x) → $c: y = $c — горизонтальная асимптота ${side.text}"),
    ),
)

private fun powAGrowsEnd(side: Side) = EndLine(
    side, 0.0, 0.0, null,
    listOf(Piece.Plain("При ${arrow(side)} f(x) неограниченно растёт по модулю — асимптоты нет")),
)

/**
 * A horizontal line at the free term; small holds the pieces of the term that tends to 0.
 */
private fun expTLevelEnd(free: Fraction, side: Side, small: List<Piece>) = EndLine(
    side, 0.0, free.toDouble(), "y = ${free.short()}",
    merge(
        listOf(Piece.Plain("При ${arrow(side)} ") as Piece) + small +
            Piece.Plain(" → 0, поэтому f(x) → ${free.short()}: y = ${free.short()} — горизонтальная асимптота ${side.text}"),
    ),
)

private fun expTGrowsEnd(side: Side) = EndLine(
    side, 0.0, 0.0, null,
    listOf(Piece.Plain("При ${arrow(side)} f(x) неограниченно растёт по модулю — асимптоты нет")),
)
