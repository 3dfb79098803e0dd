/*
 * Builds a step-by-step study of a function as a list of display blocks, numbered step captions,
 * answer lines and graph marks. For rational shapes, build writes the function and its domain,
 * then the derivative, critical points, a sign line, intervals of monotony and extrema. In full
 * mode it adds asymptotes and convexity, and with a segment it finds the largest and smallest
 * values there. The four mutable lists are shared by every helper, and step must be called before
 * line is used with the number it returns. attempt snapshots that state and rolls it back on
 * ArithmeticException, so a part that cannot be settled leaves no half-written steps.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.graph.GraphMark
import com.mitafen.privera.core.graph.GraphMarkKind
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import kotlin.math.exp
import kotlin.math.ln

/**
 * Пошаговое исследование функции: область определения, производная,
 * промежутки монотонности, экстремумы и наибольшее и наименьшее значения на отрезке.
 */
class Analysis(
    internal val expr: Expr,
    internal val shape: Shape,
    internal val domain: DomainSet,
    internal val segment: Segment?,
    internal val full: Boolean = false,
    private val written: RationalFunction? = null,
    internal val exactSegment: ExactSegment? = null,
) {
    /**
     * Rendered sequence of blocks; consecutive formula lines are gathered into one Formula block
     * by line, and a sign line or stage block ends that run.
     */
    private val blocks = mutableListOf<AnalysisBlock>()
    /**
     * Step captions in order; a step's number is its index plus one, which is what step returns.
     */
    private val captions = mutableListOf<String>()
    /**
     * Summary lines; layout joins them with newlines and parses the result as one markup text.
     */
    internal val answer = mutableListOf<String>()
    /**
     * Graph points collected by mark, stored with double coordinates.
     */
    internal val marks = mutableListOf<GraphMark>()

    /**
     * Rational entry point: the shape holds the reduced function, the domain is the whole line
     * minus the excluded points, and the unreduced form is kept in written for display.
     */
    constructor(
        expr: Expr,
        written: RationalFunction,
        excluded: List<RealValue>,
        segment: Segment?,
        full: Boolean = false,
    ) : this(expr, Shape.Rational(written.reduced()), DomainSet.line(excluded), segment, full, written, null)

    /**
     * Casts the shape, so it throws ClassCastException unless the shape is Rational; only the
     * rational path may read it.
     */
    internal val fn: RationalFunction get() = (shape as Shape.Rational).fn

    internal val excluded: List<RealValue> get() = domain.excluded

    /**
     * Computed once on first use from the reduced denominator; it carries the same Rational
     * precondition as fn.
     */
    internal val denPowers: Powers by lazy { Powers.of(fn.den) }

    /**
     * Is 0 before any step exists; build uses step 0 for the opening f(x) = line.
     */
    internal val lastStep: Int get() = captions.size

    internal fun addBlock(block: AnalysisBlock) {
        blocks += block
    }

    /**
     * Numbering starts at 1: the first caption returns 1, the second returns 2.
     */
    internal fun step(caption: String): Int {
        captions += caption
        return captions.size
    }

    /**
     * Strings are parsed as markup, a Piece is taken as is, and a List keeps only its Piece
     * elements; any other argument throws IllegalStateException.
     */
    internal fun line(step: Int, vararg parts: Any) {
        val pieces = parts.flatMap {
            when (it) {
                is String -> markup(it)
                is Piece -> listOf(it)
                is List<*> -> it.filterIsInstance<Piece>()
                else -> error("кусок записи: $it")
            }
        }
        val merged = merge(pieces)
        val last = blocks.lastOrNull()
        // A new line joins the last block when that block is a Formula, so lines from different
        // steps can share one block, each tagged with its own step.
        if (last is AnalysisBlock.Formula) {
            blocks[blocks.lastIndex] = last.copy(last.lines + FormulaLine(merged, step))
        } else {
            blocks += AnalysisBlock.Formula(listOf(FormulaLine(merged, step)))
        }
    }

    /**
     * Blocks are copied whole because line replaces the last block instead of only appending, so
     * truncating to a size would not undo lines added to an existing Formula. The other lists only
     * grow and are cut back to their sizes. Only ArithmeticException is caught; any other
     * exception leaves the partial output in place.
     */
    internal fun attempt(part: () -> Unit): Boolean {
        val savedBlocks = blocks.toList()
        val savedCaptions = captions.size
        val savedAnswer = answer.size
        val savedMarks = marks.size
        return try {
            part()
            true
        } catch (e: ArithmeticException) {
            blocks.clear()
            blocks += savedBlocks
            captions.subList(savedCaptions, captions.size).clear()
            answer.subList(savedAnswer, answer.size).clear()
            marks.subList(savedMarks, marks.size).clear()
            false
        }
    }

    /**
     * A failing graph part is rolled back, but the layout is still returned with everything
     * written before it.
     */
    internal fun finish(): AnalysisLayout {
        attempt { graph() }
        return layout()
    }

    internal fun layout(): AnalysisLayout {
        // An empty answer becomes a single empty Plain piece, so the collection passed on is never
        // empty.
        val collection = markup(answer.joinToString("\n"))
        return AnalysisLayout(blocks, captions, collection.ifEmpty { listOf(Piece.Plain("")) })
    }

    /** Значение функции в точке; если точно его не найти — приближённое. */
    internal fun value(x: RealValue): RealValue = try {
        // Rational shapes are evaluated exactly through the reduced function. If exact evaluation
        // throws ArithmeticException, the value is recomputed from the double approximation of x
        // and wrapped as Approximate.
        if (shape is Shape.Rational) fn.valueAt(x) else shape.valueAt(x)
    } catch (e: ArithmeticException) {
        RealValue.Approximate(shape.valueAt(x.approx))
    }

    /**
     * True for irrational and Exact values, for closed forms whose approximation is readable, and
     * for non-integer rationals whose decimal() gives null. Integers and rationals with a decimal
     * form are written without an approximation.
     */
    internal fun needsDecimal(v: RealValue): Boolean =
        v is RealValue.Irrational ||
            (v is RealValue.Closed && readable(v.approx)) ||
            v is RealValue.Exact ||
            (v is RealValue.Rational && !v.value.isInteger && v.value.decimal() == null)

    /**
     * Three outcomes: an inexact value gets only "≈", a value needing a decimal gets "= exact ≈
     * decimal", and anything else gets "= exact".
     */
    internal fun valueText(x: RealValue, v: RealValue = value(x)): String {
        val at = "f(${end(x)})"
        return when {
            !v.isExact() -> "$at ≈ ${v.text()}"
            needsDecimal(v) -> "$at = ${v.text()} ≈ ${approxText(v.approx)}"
            else -> "$at = ${v.text()}"
        }
    }

    /**
     * Trig shapes and non-rational shapes go to their own builders. The rational path needs
     * written, so a Rational shape built through the primary constructor without written fails at
     * the !! below.
     */
    fun build(): AnalysisLayout {
        if (shape is Shape.Trig) return buildTrig()
        if (shape !is Shape.Rational) return buildShape()
        val written = this.written!!
        val input = expr.pieces()
        line(0, "f(x) = ", input)

        val derivative: RationalFunction
        val s: Int
        val factorization: Factorization?

        if (written.isPolynomial && excluded.isEmpty()) {
            val expanded = fn.num.pieces()
            if (input != expanded) {
                val opened = input.any { "(" in it.text || "/" in it.text }
                val i = step(
                    if (opened) "Раскроем скобки и приведём подобные слагаемые"
                    else "Запишем многочлен по убыванию степеней",
                )
                line(i, "f(x) = ", expanded)
            }
            val i = step("Найдём область определения: многочлен определён при всех x")
            line(i, "D(f) = (\u2212\u221E; +\u221E)")
        } else {
            fractionSteps(input)
        }

        // The derivative is taken of the reduced function fn, not the written one: the power rule
        // for polynomials and the quotient rule otherwise. s is the derivative's step number, and
        // the later critical-point steps come after it.
        if (fn.isPolynomial) {
            val d = fn.num.derivative()
            val pair = derivativeStep(
                d,
                "f\u2032",
                "Найдём производную: у x\u207F степень спускается множителем и уменьшается на единицу",
                "Найдём производную: у x\u207F степень спускается множителем и уменьшается на единицу. Разложим производную на множители — так видны её нули и знаки",
            )
            derivative = RationalFunction.of(d)
            s = pair.first
            factorization = pair.second
        } else {
            val triple = quotientStep(
                fn,
                denPowers,
                "f\u2032",
                "Найдём производную по правилу частного: (u/v)\u2032 = (u\u2032v \u2212 uv\u2032)/v\u00B2",
                "Найдём производную по правилу частного: (u/v)\u2032 = (u\u2032v \u2212 uv\u2032)/v\u00B2. Разложим числитель на множители — так видны его нули и знаки",
            )
            s = triple.first
            derivative = triple.second
            factorization = triple.third
        }

        val f = factorization
        // Only derivativeStep can give a null factorization, and only for a zero derivative
        // polynomial, so this is the constant-function case and it ends the study early.
        if (f == null) {
            constant(s)
            return finish()
        }

        // linePoints merges the derivative's roots with the domain's points. Critical points
        // exclude points outside the domain, and the derivative's roots that fall on excluded
        // points are reported separately as dropped.
        val points = linePoints(f.roots.map { it.value }, domain)
        val critical = points.filterNot { it.excluded }.map { it.x }

        val s1 = zeros(
            critical,
            if (fn.isPolynomial && excluded.isEmpty())
                "Критические точки — где производная равна нулю или не существует. У многочлена производная есть везде, поэтому решаем f\u2032(x) = 0"
            else
                "Критические точки — где производная равна нулю или не существует. Точки вне области определения критическими не бывают",
            "f\u2032",
            "критических точек нет",
            fellOnExcluded(f.roots.map { it.value }),
        )
        // Excluded points already named as dropped roots are passed in so they are not reported a
        // second time.
        undefined(
            s1,
            "f\u2032",
            "она не критическая",
            "они не критические",
            fellOnExcluded(f.roots.map { it.value }),
        )

        // There is one sign per interval between consecutive points, so points.size + 1 entries;
        // runs and extrema read the same list by index.
        val signs = signs(Shape.Rational(derivative), points, MONOTONY_WORDS)
        runs(points, signs, MONOTONY_WORDS)
        extrema(points, signs)
        if (full) {
            // Asymptotes are studied only when the reduced function is not a polynomial or the
            // domain has holes.
            if (!fn.isPolynomial || excluded.isNotEmpty()) asymptoteSteps()
            convexitySteps(derivative)
        }
        segment?.let { segmentSteps(it, critical) }
        return finish()
    }

    /**
     * The one-fraction form is shown only when it differs from the input. A non-constant common
     * factor is cancelled, and its roots are listed as holes in the x ≠ tail.
     */
    private fun fractionSteps(input: List<Piece>) {
        val written = this.written!!
        val one = written.pieces()
        if (one != input) {
            val i = step("Приведём к одной дроби: раскроем скобки и приведём к общему знаменателю")
            line(i, "f(x) = ", one)
        }

        val common = written.common()
        if (!common.isConstant) {
            val holes = Roots.factor(common).roots.map { it.value }
            val tail = if (holes.isEmpty()) "" else " при ${notEqual(holes)}"
            val i = step("Сократим дробь на общий множитель числителя и знаменателя")
            line(
                i,
                "f(x) = ",
                factoredNumerator(written.num),
                "/",
                factoredOver(written.den),
                " = ",
                fn.pieces(),
                tail,
            )
        }

        // The domain step prints the nonzero denominator when nothing is excluded, and otherwise
        // prints the excluded points and the domain built from them.
        val s = step("Найдём область определения: знаменатель не может быть равен нулю")
        if (excluded.isEmpty()) {
            line(s, written.den.pieces(), " \u2260 0 при всех x")
            line(s, "D(f) = (\u2212\u221E; +\u221E)")
        } else {
            line(s, notEqual(excluded))
            line(s, "D(f) = ${domainText(excluded)}")
        }
    }

    /**
     * Runs once the derivative is identically zero. On a segment it takes the numerator's constant
     * coefficient as the value and marks both ends with it.
     */
    private fun constant(step: Int) {
        line(step, "f\u2032(x) = 0 при всех x — функция постоянна")
        answer += "Функция постоянна: промежутков монотонности и экстремумов нет"
        segment?.let {
            val c = fn.num.coefficient(0)
            answer +=
                "На [${it.a.short()}; ${it.b.short()}] наибольшее и наименьшее значения равны ${c.short()}"
            val v = RealValue.Rational(c)
            listOf(it.a, it.b).forEach { x ->
                val end = RealValue.Rational(x)
                mark(end, v, GraphMarkKind.SEGMENT_END, valueText(end, v))
            }
        }
    }

    /**
     * The label joins the x = text of the point with the prepared value text; both coordinates are
     * stored as doubles.
     */
    internal fun mark(x: RealValue, v: RealValue, kind: GraphMarkKind, valueText: String) {
        marks += GraphMark(x.approx, v.approx, kind, "${xIs(x)}, $valueText")
    }

    /**
     * A zero polynomial is not factored and yields a null factorization. The factored form, and
     * the caption that mentions factoring, are used only for degree above zero when the factored
     * pieces differ from the expanded pieces.
     */
    internal fun derivativeStep(p: Polynomial, name: String, plain: String, factored: String): Pair<Int, Factorization?> {
        val f = if (p.isZero) null else Roots.factor(p)
        val fp = f?.let { it.pieces() }
        // Разложение показываем, только если оно отличается от обычной записи.
        val show = fp != null && p.degree > 0 && fp != p.pieces()
        val s = step(if (show) factored else plain)
        line(s, "$name(x) = ", p.pieces())
        if (show) line(s, "$name(x) = ", fp!!)
        return s to f
    }

    /**
     * Writes up to three lines: the quotient-rule formula, the simplified numerator over the
     * derived denominator, and the factored numerator over it when that differs. The denominator,
     * its derivative and its square use the power form only when powered is true and the Powers
     * matches v; otherwise the plain operand form is used. d and its factorization can be passed
     * in precomputed.
     */
    internal fun quotientStep(
        f: RationalFunction,
        shape: Powers?,
        name: String,
        plain: String,
        factored: String,
        powered: Boolean = false,
        d: RationalFunction = f.derivative(shape),
        factorization: Factorization = Roots.factor(d.num),
    ): Triple<Int, RationalFunction, Factorization> {
        val split = factorization.pieces()
        val show = split != d.num.pieces()

        val s = step(if (show) factored else plain)
        val u = f.num
        val v = f.den

        val powers = shape?.takeIf { powered && it.matches(v) }
        val vPieces = powers?.let { it.pieces() } ?: operand(v, false)
        val dv = powers?.let { it.derivativeOperand() } ?: operand(v.derivative(), false)
        val squareText = (powers?.squared()?.over()) ?: square(v)
        line(
            s,
            "$name(x) = (",
            operand(u.derivative(), true),
            " \u00B7 ",
            vPieces,
            " \u2212 ",
            operand(u, false),
            " \u00B7 ",
            dv,
            ")/",
            squareText,
        )
        val over = derivativeOver(d.den, shape?.shifted(1))
        line(s, "$name(x) = ", numerator(d.num), "/", over)
        if (show) line(s, "$name(x) = ", split, "/", over)
        return Triple(s, d, factorization)
    }

    /** Корни, попавшие на исключённую точку или вне области определения (но не на её границу). */
    internal fun fellOnExcluded(roots: List<RealValue>): List<RealValue> =
        roots.filter { r ->
            excluded.any { same(it, r) } ||
                (!domain.contains(r.approx) && domain.boundaries.none { same(it, r) })
        }

    /**
     * Approximate roots are marked in the caption itself. The cases are: listed roots; no roots
     * and nothing dropped, which gives "≠ 0 everywhere"; and dropped roots listed with a note that
     * they lie outside D(f). When there are no roots but some are dropped, only the dropped line
     * appears.
     */
    internal fun zeros(
        roots: List<RealValue>,
        caption: String,
        name: String,
        none: String,
        dropped: List<RealValue> = emptyList(),
        lead: String? = null,
        everywhere: String = "при всех x",
    ): Int {
        // Приближённые корни помечаются уже в подписи шага.
        val approx = roots.any { !it.isExact() }
        val s = step(
            if (approx) "$caption. Точно эти корни не находятся — значения приближённые"
            else caption,
        )
        if (lead != null) line(s, lead)

        if (roots.isNotEmpty()) {
            line(s, "$name(x) = 0 при ", list(roots.map { xIs(it) }))
        } else if (dropped.isEmpty()) {
            line(s, "$name(x) \u2260 0 $everywhere — $none")
        }
        if (dropped.isNotEmpty()) {
            val tail = if (dropped.size == 1) "эта точка не входит" else "эти точки не входят"
            line(s, "$name(x) = 0 при ", list(dropped.map { xIs(it) }), ", но $tail в D(f)")
        }
        return s
    }

    /** Исключённые точки, не названные в [named]: там выражение не существует,
     *  но они не входят в область определения. */
    internal fun undefined(step: Int, name: String, one: String, many: String, named: List<RealValue> = emptyList()) {
        // same() is used instead of equality, so points equal in value but held as different
        // RealValue forms still match.
        val rest = excluded.filterNot { e -> named.any { same(it, e) } }
        if (rest.isEmpty()) return
        val xs = list(rest.map { xIs(it) })
        if (rest.size == 1) {
            line(
                step,
                "$name не существует при $xs, но эта точка не входит в D(f) — $one",
            )
        } else {
            line(
                step,
                "$name не существует при $xs, но эти точки не входят в D(f) — $many",
            )
        }
    }

    /** Знаки на промежутках между точками. */
    internal fun signs(p: Shape, points: List<LinePoint>, words: Words): List<Sign?> {
        // Bounds are null at both ends, standing for minus and plus infinity: points at -1 and 2
        // give the intervals (null,-1), (-1,2) and (2,null). An interval not covered by the domain
        // gets a null sign and no line.
        val s = step(words.signs)
        val bounds: List<RealValue?> = listOf<RealValue?>(null) + points.map { it.x } + listOf<RealValue?>(null)
        // Носитель знака — только для форм, отличных от рациональной и тригонометрической.
        val carrier: Carrier? = if (p is Shape.Rational || p is Shape.Trig) null else p.carrier()
        val half = carrier is Carrier.Half
        val signs = bounds.zipWithNext().map { (l, r) ->
            val sign = if (!domain.covers(l, r)) {
                null
            } else if (p is Shape.Trig) {
                // Тригонометрия: знак в пробной точке промежутка.
                val (x, at, sg) = trigProbe(p, l, r)
                line(s, "${words.name}(${end(x)}) ${if (at != null) "$at " else ""}${if (sg == Sign.PLUS) ">" else "<"} 0")
                sg
            } else {
                // For a Half carrier the test point is chosen between the square roots of the
                // bounds and then squared, so the substituted t lies in the original interval.
                val at = if (half) {
                    testPoint(l?.let { sqrtOf(it) }, r?.let { sqrtOf(it) }, 9)
                } else if (p is Shape.Rational) {
                    testPoint(l, r)
                } else {
                    testPoint(l, r, 9)
                }
                val t = if (half) at * at else at
                val (text, sg) = if (p is Shape.Rational) derivativeAt(p.fn, t) else shapeAt(p, carrier!!, t, at)
                line(s, "${words.name}(${t.short()}) ${if (text != null) "$text " else ""}${if (sg == Sign.PLUS) ">" else "<"} 0")
                sg
            }
            sign
        }
        // An excluded point is drawn hollow unless it is closed and gets no max/min mark. Any
        // other point needs signs on both sides, and the !! throws if one side is outside the
        // domain.
        val marks = points.mapIndexed { i, pt ->
            val hollow = pt.excluded && !pt.closed
            SignPoint(
                markup(end(pt.x)),
                if (pt.excluded) null else words.mark(signs[i]!!, signs[i + 1]!!),
                hollow,
            )
        }
        // Appending the SignLine ends the current Formula block, so the next line starts a new
        // one.
        blocks += AnalysisBlock.SignLine(listOf(Piece.Plain(words.name)), marks, signs, s, words.kind)
        return signs
    }

    /** Знак нерациональной производной в точке: [t] — точка подстановки,
     *  [at] — пробная точка до возведения в квадрат (для Half t = at²). */
    private fun shapeAt(p: Shape, carrier: Carrier, t: Fraction, at: Fraction = t): Pair<String?, Sign> = when (carrier) {
        is Carrier.ExpT -> {
            // The carrier is evaluated at y = e^at in doubles. A non-finite value, or one within
            // 1e-12 of the rounding scale, cannot give a sign, so the method throws.
            val y = exp(at.toDouble())
            val m = carrier.d.valueAt(y)
            if (!m.isFinite() || carrier.d.lostInRounding(y, m, 1e-12)) {
                throw ArithmeticException("знак f\u2032 не установить")
            }
            probeText(p, t, if (m < 0) Sign.MINUS else Sign.PLUS)
        }
        else -> {
            // The exact sign of the carrier at at is tried first. On failure the double value is
            // used, and the original exception is rethrown if that value is non-finite or lost in
            // rounding.
            val denSign = try {
                if (carrier.d.at(at).negative) -1 else 1
            } catch (e: ArithmeticException) {
                val v = at.toDouble()
                val m = carrier.d.valueAt(v)
                // точно не вышло — по приближению, если оно не потерялось в округлении
                if (!m.isFinite() || carrier.d.lostInRounding(v, m, 1e-12)) throw e
                if (m < 0) -1 else 1
            }
            // For LnFactor the sign of ln u(t) − k multiplies the result, with u evaluated at t
            // rather than at. A value within 1e-12 of zero throws.
            val lnSign = if (carrier is Carrier.LnFactor) {
                val m = ln(carrier.u.valueAt(t.toDouble())) - carrier.k.toDouble()
                if (!m.isFinite() || kotlin.math.abs(m) < 1e-12) {
                    throw ArithmeticException("знак ln u \u2212 k не установить")
                }
                if (m < 0) -1 else 1
            } else {
                1
            }
            probeText(p, t, if (denSign * lnSign < 0) Sign.MINUS else Sign.PLUS)
        }
    }

    /**
     * An exact rational value is printed as "=". A closed form is printed exactly when its
     * approximation is unreadable and either at least 1e6 in size or without significant digits.
     * Otherwise the double value is printed with "≈", where "0" and "−0" fall back to significant
     * digits. If no text results, only the sign is returned.
     */
    private fun probeText(p: Shape, t: Fraction, sign: Sign): Pair<String?, Sign> {
        val exact = try {
            p.valueAt(RealValue.Rational(t))
        } catch (e: ArithmeticException) {
            null
        }
        if (exact is RealValue.Rational) return "= ${exact.value.short()}" to sign
        if (exact is RealValue.Closed && !readable(exact.approx) &&
            (kotlin.math.abs(exact.approx) >= 1e6 || significant(exact.approx) == null)
        ) {
            return "= ${exact.text()}" to sign
        }
        val v = p.valueAt(t.toDouble())
        val text = try {
            approxText(v).takeIf { it != "0" && it != "\u22120" } ?: significant(v)
        } catch (e: ArithmeticException) {
            null
        }
        return text?.let { "\u2248 $it" } to sign
    }

    /** Производная в рациональной точке: точно, а если не вышло — по приближению. */
    private fun derivativeAt(d: RationalFunction, t: Fraction): Pair<String?, Sign> {
        // Exact evaluation of numerator over denominator at t. On ArithmeticException the double
        // value is used unless it is lost in rounding. A value printing as "0" rethrows for a
        // polynomial and otherwise tries significant digits.
        try {
            val v = d.num.valueAt(t) / d.den.valueAt(t)
            return "= ${v.short()}" to if (v.negative) Sign.MINUS else Sign.PLUS
        } catch (e: ArithmeticException) {
            val v = d.valueAt(t.toDouble())
            if (d.lostInRounding(t.toDouble(), v)) throw e
            val text = approxText(v).takeIf { text -> text != "0" }
                ?: if (d.isPolynomial) throw e else significant(v) ?: throw e
            return "\u2248 $text" to if (v < 0) Sign.MINUS else Sign.PLUS
        }
    }

    /** Значение [v] неотличимо от нуля на фоне ошибки округления: масштаб — сумма
     *  модулей членов числителя в точке [x], делённая на модуль знаменателя. */
    private fun RationalFunction.lostInRounding(x: Double, v: Double, tolerance: Double = 1e-9): Boolean {
        // Horner's rule over the absolute coefficients, highest first, gives the sum of
        // |c_i||x|^i. For x² − 2 at x = 1.5 the fold goes 1, then 1.5, then 1.5·1.5 + 2 = 4.25,
        // and this is divided by |den(x)|.
        val scale = num.coefficients.asReversed()
            .fold(0.0) { acc, c -> acc * kotlin.math.abs(x) + kotlin.math.abs(c.toDouble()) } /
            kotlin.math.abs(den.valueAt(x))
        return kotlin.math.abs(v) <= tolerance * scale
    }

    /** Промежутки постоянного знака; соседние промежутки одного знака склеиваются,
     *  если точка между ними не исключена. */
    internal fun runs(points: List<LinePoint>, signs: List<Sign?>, words: Words) {
        // signs[i] belongs to the interval from points[i-1] to points[i]; null intervals are
        // skipped. A run is extended when the sign repeats and the point between is not excluded.
        // A non-null cont implies i ≥ 1, so points[i - 1] exists. For signs +, +, − the first two
        // merge into one run that ends at points[1].
        val s = step(words.runs)
        val runs = mutableListOf<Run>()
        for (i in signs.indices) {
            val sg = signs[i] ?: continue
            val cont = runs.lastOrNull()
            if (cont != null && cont.sign == sg && !points[i - 1].excluded) {
                runs[runs.lastIndex] = cont.copy(to = points.getOrNull(i))
            } else {
                runs += Run(points.getOrNull(i - 1), points.getOrNull(i), sg)
            }
        }

        // An end is written open only when its point is excluded and not closed.
        fun runsOpen(p: LinePoint?) = p?.excluded == true && !p.closed
        fun text(r: Run) = interval(r.from?.x, r.to?.x, runsOpen(r.from), runsOpen(r.to))

        val up = runs.filter { it.sign == Sign.PLUS }.map { text(it) }
        val down = runs.filter { it.sign == Sign.MINUS }.map { text(it) }
        if (up.isNotEmpty()) line(s, "${words.subject} ${words.plus} на ${on(up)}")
        if (down.isNotEmpty()) line(s, "${words.subject} ${words.minus} на ${on(down)}")
        // Rising and falling parts are joined into one capitalized answer line.
        answer += listOfNotNull(
            if (up.isNotEmpty()) "${words.plus} на ${on(up)}" else null,
            if (down.isNotEmpty()) "${words.minus} на ${on(down)}" else null,
        ).joinToString(", ").capitalized()
    }

    /** Экстремумы: смена знака производной при переходе через критические точки. */
    internal fun extrema(points: List<LinePoint>, signs: List<Sign?>) {
        val s = step(
            "Если при переходе через критическую точку производная меняет знак с + на \u2212, это максимум, с \u2212 на + — минимум. Если знак не меняется — экстремума нет",
        )
        val maxima = mutableListOf<RealValue>()
        val minima = mutableListOf<RealValue>()
        var said = false
        points.forEachIndexed { i, p ->
            val x = p.x
            // An excluded point is mentioned only when both neighbouring intervals lie in the
            // domain. said records whether any line was written, so the "no extremum points" line
            // appears only when nothing else was said.
            if (p.excluded) {
                if (signs[i] != null && signs[i + 1] != null) {
                    line(s, "${xIs(x)} — не экстремум: не входит в D(f)")
                    said = true
                }
                return@forEachIndexed
            }
            said = true
            val sign = signs[i]!!
            val nextSign = signs[i + 1]!!
            // The pair of neighbouring signs decides the kind; as the caption states, + then − is
            // a maximum and − then + is a minimum. Each extremum is also marked on the graph.
            when (extremum(sign, nextSign)) {
                PointMark.MAX -> {
                    maxima += x
                    val v = value(x)
                    val text = valueText(x, v)
                    mark(x, v, GraphMarkKind.MAX, text)
                    line(s, "${xIs(x)} — точка максимума, $text")
                }
                PointMark.MIN -> {
                    minima += x
                    val v = value(x)
                    val text = valueText(x, v)
                    mark(x, v, GraphMarkKind.MIN, text)
                    line(s, "${xIs(x)} — точка минимума, $text")
                }
                else -> line(s, "${xIs(x)} — не экстремум: f\u2032 не меняет знак")
            }
        }
        if (!said) line(s, "Точек экстремума нет")

        fun extremaPoints(kind: String, xs: List<RealValue>): String? = when (xs.size) {
            0 -> null
            1 -> "точка $kind ${xIs(xs[0])}"
            else -> "точки $kind ${list(xs.map { xIs(it) })}"
        }

        // Both lists are empty only when there are no extrema, which gives the fixed "no extrema"
        // line.
        answer += listOfNotNull(extremaPoints("максимума", maxima), extremaPoints("минимума", minima))
            .let { if (it.isEmpty()) "Экстремумов нет" else it.joinToString(", ").capitalized() }
    }

    /** Значение для итоговой строки: точное и, где нужно, его приближение. */
    internal fun short(v: RealValue): String = when {
        // Inexact values get only "≈", unreadable closed forms only their exact text, other closed
        // forms, Exact values and rationals that need a decimal get both forms, and the rest get
        // plain text.
        !v.isExact() -> "\u2248 ${v.text()}"
        v is RealValue.Closed && !readable(v.approx) -> v.text()
        v is RealValue.Closed || v is RealValue.Exact ||
            (v is RealValue.Rational && needsDecimal(v)) -> "${v.text()} \u2248 ${approxText(v.approx)}"
        else -> v.text()
    }

    /** Наибольшее и наименьшее значения на рациональном отрезке. */
    internal fun segmentSteps(segment: Segment, roots: List<RealValue>) =
        segmentSteps(
            RealValue.Rational(segment.a),
            RealValue.Rational(segment.b),
            "[${segment.a.short()}; ${segment.b.short()}]",
            roots,
        )

    /** Сравнение точки с концом отрезка: точно, если возможно, иначе по приближению. */
    private fun compareEnd(x: RealValue, end: RealValue): Int {
        // A rational end is compared exactly. Otherwise both sides are converted to Exact, and the
        // comparison falls back to doubles when either conversion gives null.
        if (end is RealValue.Rational) return x.compareTo(end.value)
        val a = Exact.of(x)
        val b = Exact.of(end)
        return if (a != null && b != null) a.compareTo(b) else x.approx.compareTo(end.approx)
    }

    internal fun segmentSteps(a: RealValue, b: RealValue, range: String, roots: List<RealValue>) {
        val s1 = step(
            "Наибольшее и наименьшее значения на отрезке достигаются либо в критических точках внутри отрезка, либо на его концах. Отберём точки внутри",
        )
        // The Stage block is added before the first line of the step so its header comes first.
        blocks += AnalysisBlock.Stage("На отрезке $range", s1)
        // Inside means strictly between the ends. A root equal to an end is reported as an end,
        // and what is left after removing both groups lies outside the segment.
        val inside = roots.filter { compareEnd(it, a) > 0 && compareEnd(it, b) < 0 }
        val ends = roots.filter { compareEnd(it, a) == 0 || compareEnd(it, b) == 0 }
        val outside = roots - inside.toSet() - ends.toSet()
        val text = StringBuilder(
            if (inside.isEmpty()) {
                "Внутри $range критических точек нет"
            } else {
                val verb = if (inside.size == 1) "лежит" else "лежат"
                "Внутри $range $verb ${list(inside.map { xIs(it) })}"
            },
        )
        if (outside.isNotEmpty()) text.append("; ${list(outside.map { xIs(it) })} — вне отрезка")
        if (ends.isNotEmpty()) {
            text.append(
                "; ${list(ends.map { xIs(it) })} — " +
                    (if (ends.size == 1) "конец" else "концы") + " отрезка",
            )
        }
        line(s1, text.toString())

        val s2 = step(
            "Сравним значения функции в этих точках и на концах отрезка",
        )
        // Candidates are a, the inside points in root order, then b. Only the two ends get
        // SEGMENT_END marks here.
        val x = listOf(a) + inside + b
        val values = x.map { it to value(it) }
        values.forEachIndexed { i, (t, v) ->
            val text = valueText(t, v)
            if (i == 0 || i == values.lastIndex) mark(t, v, GraphMarkKind.SEGMENT_END, text)
            line(s2, text)
        }
        // For PowA the rank is the exponent value p(t), negated when exactly one of k > 0 and a >
        // 1 holds. For k = 1 and a = 1/2 the rank is −p(t); otherwise the rank is the value's
        // approximation.
        val ranked = values.map { (t, v) ->
            // Для формы PowA ранг — значение показателя с учётом знака k и основания a.
            val ap = shape as? Shape.PowA
            val score = if (ap != null) {
                val negA = ap.k > Fraction.ZERO != (ap.a > Fraction.ONE)
                ap.p.valueAt(t.approx) * (if (negA) -1.0 else 1.0)
            } else {
                v.approx
            }
            v to score
        }
        // A non-finite rank throws ArithmeticException, which attempt can catch and roll back.
        if (ranked.any { !it.second.isFinite() }) {
            throw ArithmeticException("значения на отрезке не сравнить")
        }
        // Равные ранги при разных значениях не позволяют выбрать ответ.
        fun chosen(best: Pair<RealValue, Double>): RealValue {
            // A tie in rank between values with different text throws. Equal texts, such as the
            // same value at both ends, are allowed, and maxBy and minBy then take the first such
            // value.
            val conflict = ranked.any { it.second == best.second && it.first.text() != best.first.text() }
            if (conflict) throw ArithmeticException("значения на отрезке не различить")
            return best.first
        }
        val max = chosen(ranked.maxBy { it.second })
        val min = chosen(ranked.minBy { it.second })

        line(s2, "Наибольшее значение — ${short(max)}, наименьшее — ${short(min)}")
        answer += "На $range наибольшее значение ${short(max)}, наименьшее ${short(min)}"
    }

    /**
     * A null from or to means that side of the run is unbounded.
     */
    private data class Run(val from: LinePoint?, val to: LinePoint?, val sign: Sign)
}
