/*
 * Builds the step-by-step study of a function already reduced to a Shape: an optional
 * simplification of powers of e, the domain, the derivative, critical points, monotony intervals
 * and extrema, plus asymptotes, convexity and segment extremes when requested. buildShape drives
 * the flow. It calls shapeDomainStep, then shapeDerivativeStep, which picks a line builder by
 * Shape variant and returns the step index together with the derivative and its carrier. The
 * carrier's roots are then checked against the domain. Every builder writes lines under a number
 * obtained from step() on the shared Analysis receiver, which also holds domain, answer and
 * segment. shapeDerivativeStep throws ArithmeticException when the derivative is not a fraction or
 * its numerator exceeds degree 5, and IllegalStateException for Rational and Trig shapes.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.steps.Piece

/**
 * Captions shown to the user as step headings; the exp and log derivative captions are passed in
 * through FIRST_WORDS below.
 */
private const val SIMPLIFY = "Упростим запись: степени e перемножаются сложением показателей"

private const val DOMAIN_EXP = "Найдём область определения: степень e определена при всех x"

private const val DOMAIN_EXP_FRACTION = "Найдём область определения: степень e определена при всех x, знаменатель не может быть равен нулю"

private const val DOMAIN_LOG = "Найдём область определения: выражение под логарифмом больше нуля"

private const val DOMAIN_LOG_FRACTION = "Найдём область определения: выражение под логарифмом больше нуля, знаменатель не может быть равен нулю"

private const val EXP_DERIVATIVE = "Найдём производную по правилу произведения: (uv)′ = u′v + uv′. Производная степени e — она сама, умноженная на производную показателя"

private const val EXP_FACTORED = "Найдём производную по правилу произведения: (uv)′ = u′v + uv′. Производная степени e — она сама, умноженная на производную показателя. Разложим множитель перед степенью e — так видны нули и знаки"

private const val LOG_DERIVATIVE = "Найдём производную: (ln u)′ = u′/u"

private const val LOG_FACTORED = "Найдём производную: (ln u)′ = u′/u. Приведём к одной дроби и разложим числитель — так видны нули и знаки"

private const val LOG_PRODUCT = "Найдём производную: (ln u)′ = u′/u, произведение — по правилу (uv)′ = u′v + uv′"

private const val CRITICAL_EVERYWHERE = "Критические точки — где производная равна нулю или не существует. Производная есть при всех x, поэтому решаем f′(x) = 0"

/**
 * Caption set for the first derivative, which buildShape passes to shapeDerivativeStep;
 * LOG_DERIVATIVE fills four further slots, so those cases reuse the plain ln rule caption.
 */
val FIRST_WORDS = DerivativeWords(EXP_DERIVATIVE, EXP_FACTORED, LOG_DERIVATIVE,
    LOG_FACTORED, LOG_PRODUCT, LOG_DERIVATIVE, LOG_DERIVATIVE,
    LOG_DERIVATIVE, LOG_DERIVATIVE,
    "Найдём производную: у xⁿ степень спускается множителем и уменьшается на единицу — и при дробном n тоже",
    "Найдём производную: (√u)′ = u′/(2√u)",
    "Найдём производную по правилу произведения: (uv)′ = u′v + uv′, (√u)′ = u′/(2√u)",
    "Найдём производную по правилу частного: (u/v)′ = (u′v − uv′)/v², (√u)′ = u′/(2√u)",
    "Найдём производную: логарифм по основанию a — это ln u/ln a, поэтому его производная — u′/(u ln a)",
    "Найдём производную: производная степени числа a — она сама, умноженная на ln a и на производную показателя",
    "Найдём производную: производная степени e — она сама, умноженная на производную показателя. Вынесем общую степень e — так видны нули и знаки")


/**
 * Исследование функции, приведённой к [Shape]: область определения, производная,
 * критические точки, промежутки монотонности и экстремумы.
 */
fun Analysis.buildShape(): AnalysisLayout {
    // Step 0 shows the function as entered, before any rewriting.
    line(0, "f(x) = ", expr.pieces())
    val s = shape
    // The simplified form is shown only for Exp shapes whose input mixes powers of e and whose
    // rendering actually differs, so no line repeats the input.
    if (s is Shape.Exp && expr.combinesPowersOfE()
        && s.pieces() != expr.pieces()
    ) {
        val i = step(SIMPLIFY)
        line(i, "f(x) = ", s.pieces())
    }

    shapeDomainStep()
    // Square-root shapes get an extra step rewriting the root as a power before differentiating.
    if (s is Shape.HalfPower) powerStep(s)

    val first = shapeDerivativeStep(shape, "f′", FIRST_WORDS)

    // A zero carrier numerator means f′ is identically zero, so critical points and signs are
    // skipped; asymptotes are still studied in full mode.
    if (first.carrier.d.num.isZero) {
        // производная тождественно равна нулю — функция постоянна
        shapeConstant(first.step)
        if (full) shapeAsymptoteSteps()
        return finish()
    }

    val roots = carrierRoots(first.carrier)
    // Roots are merged with the domain's points; points marked excluded lie outside D(f) and are
    // dropped from the critical list.
    val points = linePoints(roots, domain)
    val critical = points.filterNot { it.excluded }.map { it.x }
    // The caption depends on the domain: whole line, a root shape (only interior points count), or
    // a domain with gaps. The lead is the first non-null of the ln, half-power and ExpT forms.
    val z = zeros(critical,
        if (domain.whole) CRITICAL_EVERYWHERE
        else if (shape.isRoot) "Критические точки — внутренние точки D(f), где производная равна нулю или не существует. Внутри D(f) производная есть, поэтому решаем f′(x) = 0"
        else "Критические точки — где производная равна нулю или не существует. Точки вне области определения критическими не бывают",
        "f′", "критических точек нет",
        fellOnExcluded(roots),
        lnLead(first.carrier) ?: halfLead(first.carrier) ?: expTLead(first.carrier),
        everywhere())

    // Roots that land on excluded points are reported as non-critical, in singular or plural
    // wording.
    undefined(z, "f′",
        "она не критическая", "они не критические",
        fellOnExcluded(roots))
    // Signs of f′ on the intervals between points feed both the monotony runs and the extremum
    // check, so the same points list must be used for all three.
    val signs = signs(first.d, points, MONOTONY_WORDS)
    runs(points, signs, MONOTONY_WORDS)
    extrema(points, signs)

    if (full) {
        shapeAsymptoteSteps()
        shapeConvexitySteps(first.d)
    }
    // With a segment, the critical points found above are reused to find the largest and smallest
    // values.
    segment?.let { segmentSteps(it, critical) }
    return finish()
}

/**
 * Больше одной степени e, или степень e в знаменателе либо в основании
 * степени — тогда запись стоит упростить
 */
private fun Expr.combinesPowersOfE(): Boolean {
    // Counts e powers and flags those inside a denominator or a power base. For example,
    // e^x·e^{2x} gives count 2 and returns true, 1/e^x sets nested, and a lone e^x returns false;
    // Pow exponents and Exp arguments are not walked.
    var count = 0
    var nested = false
    fun walk(e: Expr, inside: Boolean) {
        when (e) {
            is Expr.Exp -> { count++; if (inside) nested = true }
            is Expr.Neg -> walk(e.operand, inside)
            is Expr.Binary -> {
                walk(e.left, inside)
                // Only the right operand of '/' is treated as a denominator, and the flag is
                // inherited by everything below it.
                walk(e.right, inside || e.op == '/')
            }
            is Expr.Pow -> walk(e.base, true)
            is Expr.Ln -> walk(e.argument, inside)
            is Expr.LogA -> walk(e.argument, inside)
            is Expr.Sqrt -> walk(e.argument, inside)
            is Expr.Trig -> walk(e.argument, inside)
            Expr.Pi, Expr.X, is Expr.Num -> {}
        }
    }
    walk(this, false)
    return count > 1 || nested
}

/** где выполняется вывод полученного знака */
fun Analysis.everywhere(): String = when {
    // The order of the checks matters: a whole-line domain and Rational shapes say "for all x",
    // non-root shapes say "for all x in D(f)", and a root with any closed boundary says "inside
    // D(f)".
    domain.whole -> "при всех x"
    shape is Shape.Rational -> "при всех x"
    !shape.isRoot -> "при всех x из D(f)"
    // у корня с замкнутым концом области речь только о внутренних точках
    domain.boundaries.any { domain.closedAt(it) } -> "внутри D(f)"
    else -> "при всех x из D(f)"
}

/** начало экстремума логарифма: ln u = k там, где u = e^k */
fun lnLead(c: Carrier): String? =
    if (c !is Carrier.LnFactor) null
    else "${lnPieces(c.u).joinToString("") { it.text }} = ${c.k.short()} при ${xIs(eulerPoint(c.k, c.u))}"

/**
 * Writes the constant-function line and answers; on a segment, both extremes equal the value at
 * its left end a.
 */
private fun Analysis.shapeConstant(step: Int) {
    line(step,
        "f′(x) = 0 ${everywhere()} — функция постоянна")
    answer += "Функция постоянна: промежутков монотонности и экстремумов нет"
    segment?.let {
        answer += "На [${it.a.short()}; ${it.b.short()}] " +
            "наибольшее и наименьшее значения равны ${short(value(RealValue.Rational(it.a)))}"
    }
}

/** Шаг области определения функции */
fun Analysis.shapeDomainStep() {
    // Root shapes have their own domain step and skip everything below.
    if (shape.isRoot) {
        rootDomainStep()
        return
    }
    if (shape is Shape.PowA) {
        val poles = domain.denominatorPoints
        val caption = "Найдём область определения: степень с основанием " +
            "${shape.a.short()} определена при всех x"
        // The "denominator is nonzero" clause and its ≠ line appear only when the domain has
        // denominator points.
        val s = step(if (poles.isEmpty()) caption else
            "$caption, знаменатель не может быть равен нулю")
        if (poles.isNotEmpty()) line(s, notEqual(poles))
        line(s, "D(f) = ${domain.text()}")
        return
    }
    val poles = domain.denominatorPoints
    val hasExp = shape is Shape.Exp || shape is Shape.ExpT
    if (hasExp) {
        val s = step(if (poles.isEmpty())
            "Найдём область определения: степень e определена при всех x"
        else
            "Найдём область определения: степень e определена при всех x, знаменатель не может быть равен нулю")
        if (poles.isNotEmpty()) line(s, notEqual(poles))
        line(s, "D(f) = ${domain.text()}")
        return
    }
    // в записи — только нули знаменателя внутри области или среди выколотых точек
    val inside = poles.filter {
        domain.contains(it.approx) || domain.excluded.any { e -> same(e, it) }
    }
    val s = step(if (inside.isEmpty())
        "Найдём область определения: выражение под логарифмом больше нуля"
    else
        "Найдём область определения: выражение под логарифмом больше нуля, знаменатель не может быть равен нулю")
    // One positivity line is written for each log argument, followed by the ≠ line and the
    // resulting D(f).
    for (p in domain.logArguments) line(s, positiveText(p))
    if (inside.isNotEmpty()) line(s, notEqual(inside))
    line(s, "D(f) = ${domain.text()}")
}

/**
 * Условие положительности аргумента логарифма: выражение > 0 и то,
 * при каких x это выполнено
 */
fun positiveText(a: LogArgument): List<Piece> {
    val p = a.p

    // A bare first power of x is written simply as x > 0.
    if (a.n == 1 && p == Polynomial.X) return listOf(Piece.Plain("x > 0"))

    val shown = when {
        // For n == 1, a polynomial that is a single-factor power is written in that power form,
        // otherwise in natural form; for n > 1 it is parenthesized and raised to n.
        a.n == 1 -> powerPieces(p) ?: naturalPieces(p)
        p == Polynomial.X -> listOf(Piece.Plain("x"), Piece.Sup(a.n.toString()))
        else -> listOf<Piece>(Piece.Plain("(")) + naturalPieces(p) +
            Piece.Plain(")") + Piece.Sup(a.n.toString())
    }

    // The domain of this argument alone decides the wording of the condition.
    val spans = domainOf(listOf(a), emptyList()).spans
    // промежутки покрывают всю прямую, а между ними — лишь отдельные точки
    val gapsArePoints = spans.first().from == null && spans.last().to == null &&
        spans.zipWithNext().all { (a, b) ->
            a.to != null && b.from != null && same(a.to, b.from)
        }
    // A single span of this kind means the whole line; otherwise each span becomes an inequality
    // and they are listed together, as in x < −1, x > 1.
    val condition = when {
        spans.size == 1 && gapsArePoints -> "при всех x"
        // выколотые точки — через ≠
        gapsArePoints -> "при " + notEqual(spans.dropLast(1).map { it.to!! })
        else -> "при " + list(spans.map { spanCondition(it) })
    }
    return merge(shown + Piece.Plain(" > 0 $condition"))
}

/** "x < …" / "… < x < …" / "x > …" */
private fun spanCondition(s: Span): String = when {
    // A span open to the left gives x < end, one open to the right gives x > start, and a bounded
    // one gives a double inequality.
    s.from == null -> "x < ${end(s.to!!)}"
    s.to == null -> "x > ${end(s.from)}"
    else -> "${end(s.from)} < x < ${end(s.to)}"
}

/** многочлен, равный степени одного множителя, — в виде этой степени */
private fun powerPieces(p: Polynomial): List<Piece>? = try {
    // Factoring is accepted only for a unit constant and one factor of power at least 2, as when
    // x²−2x+1 gives (x−1)². A factoring failure returns null, so the caller falls back to the
    // natural form.
    Roots.factor(p).takeIf { it.constant == Fraction.ONE && it.factors.size == 1 && it.factors[0].power >= 2 }
        ?.let { it.pieces() }
} catch (e: ArithmeticException) {
    null
}

/**
 * Строки производной функции вида [Shape]. Бросает [ArithmeticException],
 * если производная не сводится к дроби или её числитель выше 5-й степени.
 */
fun Analysis.shapeDerivativeStep(
    f: Shape, name: String, words: DerivativeWords
): DerivativeStep {
    // The carrier is the derivative brought to one fraction; its numerator supplies the roots used
    // by buildShape.
    val derivative = f.derivative()
    val carrier = derivative.carrier()
        ?: throw ArithmeticException("$name не сводится к дроби")
    if (carrier.d.num.degree > 5) throw ArithmeticException("$name выше 5-й степени")

    val step = when (f) {
        is Shape.Rational ->
            throw IllegalStateException("дробь идёт путём этапа 4")
        is Shape.Exp -> expLines(f, derivative as Shape.Exp, name, words)
        is Shape.Log -> if (f.r1 == null && f.logs.isEmpty())
            rationalLines(f.r0, name, words)
        else logLines(f, carrier, name, words)
        is Shape.HalfPower -> halfLines(derivative as Shape.HalfPower, carrier as Carrier.Half, name, words)
        is Shape.Radical -> radicalLines(f, derivative as Shape.Radical, name, words)
        is Shape.Trig -> throw IllegalStateException("тригонометрия — TrigSteps.kt")
        is Shape.LogA -> logALines(f, name, words)
        is Shape.PowA -> powALines(f, name, words)
        is Shape.ExpT -> expTLines(derivative as Shape.ExpT, name, words)
        is Shape.Scaled -> scaledLines(f, derivative as Shape.Scaled, name, words)
    }
    return DerivativeStep(step, derivative, carrier)
}

/** Производная без логарифмов: многочлена или дроби */
private fun Analysis.rationalLines(
    r: RationalFunction, name: String, words: DerivativeWords
): Int = if (r.isPolynomial)
    /**
     * .first takes the step index from the pair that derivativeStep returns; the quotient case
     * does the same.
     */
    derivativeStep(r.num.derivative(), name, words.poly, words.polyFactored).first
else
    quotientStep(r, null, name, words.ratio, words.ratioFactored).first

/**
 * Строки производной r·e^{g}: по правилу произведения, собранная и, если
 * удаётся, с разложенным множителем перед степенью e
 */
private fun Analysis.expLines(
    f: Shape.Exp, d: Shape.Exp, name: String, words: DerivativeWords
): Int {
    // The raw line follows the product rule: r′·e^g (dropped when r′ is zero) plus the chain term
    // r·g′·e^g.
    val e = ePieces(f.g)
    val terms = mutableListOf<List<Piece>>()
    val dr = f.r.reducedDerivative()
    if (!dr.num.isZero) terms += times(dr, e)
    terms += chainTerm(f.r, f.g.derivative(), e)
    val raw = sum(terms)
    val combined = times(d.r, e)
    val factored = factoredTimes(d.r, e)
    val s = step(if (factored != null) words.expFactored else words.exp)
    line(s, "$name(x) = ", raw)
    // The collected form d.r·e^g is shown only if its rendering differs from the raw sum.
    if (combined != raw) line(s, "$name(x) = ", combined)
    factored?.let { line(s, "$name(x) = ", it) }
    // e^{g} > 0, поэтому знак производной — знак множителя перед ней
    if (d.r.isPolynomial && d.r.num.isConstant) {
        val rel = if (d.r.num.leading.negative) "<" else ">"
        line(s, e, " > 0 при всех x, поэтому $name(x) $rel 0 при всех x")
    } else {
        line(s, e, " > 0 при всех x, поэтому знак $name совпадает со знаком ",
            naturalFraction(d.r))
    }
    return s
}

/** Слагаемое r·e^{g}·g′ */
private fun chainTerm(r: RationalFunction, dg: Polynomial, e: List<Piece>): List<Piece> {
    // множитель — многочлен из нескольких членов, а g′ — число: оно выносится вперёд
    val sum = r.isPolynomial && r.num.terms >= 2
    // A constant g′ multiplying a polynomial with two or more terms is written in front, with 1
    // omitted and −1 shown as a bare minus; otherwise it is multiplied into r.
    if (dg.isConstant && sum) {
        val k = dg.coefficient(0)
        if (k == Fraction.ONE) return times(r, e)
        if (k == -Fraction.ONE) return merge(listOf<Piece>(Piece.Plain("−")) + times(r, e))
        return merge(listOf<Piece>(Piece.Plain(k.short())) + times(r, e))
    }
    val product = r.times(RationalFunction.of(dg))
    return times(product, e)
}

/**
 * r·e^{g} с разложенным числителем r; null, если разложение ничего не меняет
 * или невозможно
 */
private fun factoredTimes(r: RationalFunction, e: List<Piece>): List<Piece>? = try {
    val fp = Roots.factor(r.num).pieces()
    val reordered = r.num.degree == 1 && naturalPieces(r.num) != r.num.pieces()
    // The factored line is dropped for a constant numerator, for a linear numerator whose natural
    // order differs from its stored rendering, and when factoring changes nothing. A fraction
    // keeps its denominator after "/".
    if (r.num.degree < 1 || reordered || fp == r.num.pieces()) null
    else merge(fp + e + (if (r.isPolynomial) emptyList()
        else listOf<Piece>(Piece.Plain("/")) + over(r.den)))
} catch (ex: ArithmeticException) {
    null
}

private fun Analysis.logLines(
    f: Shape.Log, carrier: Carrier, name: String, words: DerivativeWords
): Int {
    val terms = mutableListOf<List<Piece>>()
    val dr0 = f.r0.reducedDerivative()
    // Terms come from r0′, then one fraction for each log term, then the product rule for r1·ln u.
    if (!dr0.num.isZero) terms += clearedPieces(dr0)
    // каждое слагаемое с логарифмом даёт свою дробь
    for (t in f.logs) terms += logTerm(t)
    val r1 = f.r1
    if (r1 != null) {
        val u = f.u!!
        val dr1 = r1.reducedDerivative()
        if (!dr1.num.isZero) terms += product(dr1, lnPieces(u))
        terms += product(r1, fraction(u.derivative(), u))
    }
    // The first line is the term-by-term sum, followed by the carrier's forms: the collected
    // fraction and its factored version, or the ln factor form.
    val lines = mutableListOf(sum(terms))
    when (carrier) {
        is Carrier.Ratio -> {
            lines += clearedPieces(carrier.d)
            factoredFraction(carrier.d)?.let(lines::add)
        }
        is Carrier.LnFactor -> lines += lnFactorPieces(carrier)
        is Carrier.Half, is Carrier.ExpT -> error("у логарифмов носитель — дробь")
    }
    // одинаковые строки не повторяем
    val shown = lines.distinct()
    // Three distinct lines with a Ratio carrier mean the factored fraction was added and differed,
    // which selects the factored caption; r1 takes priority with the product caption.
    val discardsSum = carrier is Carrier.Ratio && shown.size == 3
    val s = step(when {
        r1 != null -> words.product
        discardsSum -> words.logFactored
        else -> words.log
    })
    shown.forEach { line(s, "$name(x) = ", it) }
    return s
}

/** Производная слагаемого с логарифмом: c·p′/p, без дробных коэффициентов в числителе */
private fun logTerm(t: LogTerm): List<Piece> {
    val pd = t.p.derivative().times(t.c)
    // общий знаменатель коэффициентов
    val l = pd.coefficients.fold(1L) { acc, c -> lcm(acc, c.den) }
    val n = if (l == 1L) pd else pd.times(Fraction.of(l))
    val negative = n.leading.negative
    val over = if (l == 1L) logOver(t.p) else naturalOver(t.p.times(Fraction.of(l)))
    // A negative leading coefficient is written as a leading minus in front of the negated
    // numerator.
    val body = merge(factoredNumerator(if (negative) n.unaryMinus() else n) + Piece.Plain("/") + over)
    return if (negative) merge(listOf<Piece>(Piece.Plain("−")) + body) else body
}

/** Знаменатель дроби p′/p: в разложенном виде, если p — степень одного множителя */
private fun logOver(p: Polynomial): List<Piece> = try {
    val f = Roots.factor(p)
    // A single-factor power with a unit constant keeps its factored denominator; any other form,
    // or a factoring failure, uses the natural form.
    if (f.constant == Fraction.ONE && f.factors.size == 1) factoredOver(p) else naturalOver(p)
} catch (e: ArithmeticException) {
    naturalOver(p)
}

/** Знаменатель в скобках, кроме одночлена с единичным коэффициентом */
private fun naturalOver(p: Polynomial): List<Piece> =
    if (p.terms == 1 && p.leading == Fraction.ONE) p.pieces()
    else merge(listOf<Piece>(Piece.Plain("(")) + naturalPieces(p) + Piece.Plain(")"))

/**
 * Дробь с целыми коэффициентами в числителе и разложенным числителем;
 * null, если запись не отличается от обычной или разложение невозможно
 */
private fun factoredFraction(r: RationalFunction): List<Piece>? =
    if (r.num.isZero) null else try {
        // НОК знаменателей коэффициентов числителя
        val l = r.num.coefficients.fold(1L) { acc, c -> lcm(acc, c.den) }
        // The same k multiplies the denominator as well, so the value is unchanged; a polynomial
        // is factored directly without scaling.
        val k = Fraction.of(l)
        val p = if (r.isPolynomial) Roots.factor(r.num).pieces()
        else merge(factoredNumerator(r.num.times(k)) + Piece.Plain("/")
            + over(r.den.times(Polynomial.constant(k))))
        // Returns null when the factored form matches the cleared form, so no line repeats.
        if (p == clearedPieces(r)) null else p
    } catch (e: ArithmeticException) {
        null
    }
