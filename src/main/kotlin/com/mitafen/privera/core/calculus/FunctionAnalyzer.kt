package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/**
 * Фасад: строка функции (+ опциональный отрезок) → результат анализа [AnalysisResult].
 */
object FunctionAnalyzer {

    const val TOO_BIG = "Слишком большие числа — возьмите коэффициенты поменьше"

    fun analyze(function: String, from: String = "", to: String = "", full: Boolean = false): AnalysisResult {
        val expr = try {
            PolynomialParser.parse(function)
        } catch (e: PolynomialSyntaxError) {
            return AnalysisResult.Problem(
                (e.message ?: "Не удалось прочитать функцию"),
                e.incomplete,
            )
        } catch (e: ArithmeticException) {
            return AnalysisResult.Problem(TOO_BIG)
        }
        // Trig is checked before shape, and shape before the plain rational fold. Each branch
        // catches its own errors.
        if (expr.hasTrig()) return trigResult(expr, from, to, full)
        if (expr.needsShape()) return shapeResult(expr, from, to, full)
        // Folding can fail after a successful parse, so syntax and overflow errors are caught
        // again here.
        val (written, excluded) = try {
            val folded = expr.fold()
            folded.value to excludedPoints(folded.denominators)
        } catch (e: PolynomialSyntaxError) {
            return AnalysisResult.Problem(
                e.message ?: "Не удалось прочитать функцию",
                e.incomplete,
            )
        } catch (e: ArithmeticException) {
            return AnalysisResult.Problem(TOO_BIG)
        }
        return rationalResult(expr, written, excluded, from, to, full)
    }

    private fun trigResult(expr: Expr, from: String, to: String, full: Boolean): AnalysisResult {
        return try {
            val shape = expr.foldTrig()
            val d = shape.derivative() as Shape.Trig
            val carrier = d.trigCarrier()
            // Носитель-произведение со степенью выше 5 не решается.
            if (carrier == null || (carrier is TrigCarrier.Product && carrier.d.degree > 5)) {
                return AnalysisResult.Problem("Такой вид функции инструмент пока не решает")
            }
            val input = readExactSegment(from, to)
            var segment = input.value
            var problem = input.problem
            if (segment != null) {
                // Полюсы ищутся только при ненулевом c; точка вне области важнее длины отрезка.
                val pole = if (shape.c.isZero) null else poles(segment.a, segment.b).firstOrNull()
                // This counts derivative zeros inside the segment. More than MAX_POINTS rejects
                // the segment as too long.
                val count = selectOnSegment(trigZeros(carrier, ""), segment.a, segment.b).points.size
                problem = if (pole != null) outsideDomain(pole)
                else if (count > MAX_POINTS) "Отрезок слишком длинный — возьмите покороче"
                else null
                // A rejected segment is dropped, but the analysis still runs on the whole line and
                // reports the problem.
                if (problem != null) segment = null
            }
            val domain = if (segment != null) {
                // The segment becomes a closed span that includes both ends.
                DomainSet(listOf(Span(segment.a.toReal(), segment.b.toReal(), true, true)))
            } else {
                DomainSet.line(emptyList())
            }
            AnalysisResult.Done(
                Analysis(expr, shape, domain, null, full, exactSegment = segment).build(),
                problem, input.incomplete,
            )
        } catch (e: UnsupportedShape) {
            AnalysisResult.Problem("Такой вид функции инструмент пока не решает")
        } catch (e: PolynomialSyntaxError) {
            AnalysisResult.Problem(e.message ?: "Не удалось прочитать функцию", e.incomplete)
        } catch (e: ArithmeticException) {
            AnalysisResult.Problem(TOO_BIG)
        }
    }

    /** Наибольшее число нулей производной на отрезке, после которого отрезок отклоняется. */
    private const val MAX_POINTS = 12

    /** Дробно-рациональная ветка: читает [from]/[to] и отклоняет отрезок, задевающий выколотую точку.
     *  Общий хвост [analyze] и ветки [shapeResult] для рациональной формы. */
    private fun rationalResult(
        expr: Expr,
        written: RationalFunction,
        excluded: List<RealValue>,
        from: String,
        to: String,
        full: Boolean,
    ): AnalysisResult {
        val seg = readSegment(from, to)
        // Both ends are inclusive, so an excluded point equal to a or b also rejects the segment.
        val hit = seg.value?.let { s -> excluded.firstOrNull { it >= s.a && it <= s.b } }
        // The segment is replaced by null and only the message is kept, so the analysis runs
        // without a segment.
        val seg2 = if (hit == null) seg else SegmentInput(null, outsideDomain(hit))
        return try {
        AnalysisResult.Done(
            Analysis(expr, written, excluded, seg2.value, full).build(),
            seg2.problem, seg2.incomplete,
        ) } catch (e: ArithmeticException) { AnalysisResult.Problem(TOO_BIG) }
    }

    /**
     * Ветка форм: рациональную форму отдаёт в [rationalResult], иначе строит область определения,
     * проверяет производную и отрезок [from]/[to]; при переполнении на отрезке анализирует без него.
     */
    private fun shapeResult(expr: Expr, from: String, to: String, full: Boolean): AnalysisResult {
        return try {
            val fold = expr.foldShape()
            val shape = fold.shape()
            // A rational shape goes through rationalResult so that points where its denominators
            // vanish are excluded.
            if (shape is Shape.Rational) {
                return rationalResult(expr, fold.terms.rational,
                    excludedPoints(fold.denominators), from, to, full)
            }
            val domain = domainOf(
                fold.logArguments, fold.denominators, fold.sqrtArguments,
            )
            // With an empty domain nothing else is computed, not even the derivative.
            if (domain.spans.isEmpty()) {
                AnalysisResult.Problem("Функция не определена ни при одном x")
            } else shape.derivative().carrier()?.let { q ->
                if (q.d.num.degree > 5) {
                    AnalysisResult.Problem("Производная слишком громоздкая для инструмента")
                } else {
                    val seg = readSegment(from, to)
                    val problem = seg.value?.let { shapeSegmentProblem(domain, it) }
                    val seg2 = if (problem == null) seg else SegmentInput(null, problem)
                    try {
                    AnalysisResult.Done(
                        Analysis(expr, shape, domain, seg2.value, full).build(),
                        seg2.problem, seg2.incomplete,
                    )
                    } catch (e: ArithmeticException) {
                        // Without a segment the overflow has nothing to fall back on, so it is
                        // rethrown and the outer catch turns it into TOO_BIG.
                        if (seg2.value == null) throw e
                        // With a segment, the analysis is retried on the whole domain and the
                        // segment is dropped with a message.
                        AnalysisResult.Done(
                            Analysis(expr, shape, domain, null, full).build(),
                            "Значения на отрезке слишком большие — возьмите отрезок поменьше",
                        )
                    }
                }
            } ?: AnalysisResult.Problem("Такой вид функции инструмент пока не решает")
        } catch (e: UnsupportedShape) {
            AnalysisResult.Problem("Такой вид функции инструмент пока не решает")
        } catch (e: PolynomialSyntaxError) {
            AnalysisResult.Problem(e.message ?: "Не удалось прочитать функцию", e.incomplete)
        } catch (e: ArithmeticException) {
            AnalysisResult.Problem(TOO_BIG)
        }
    }

}

/*
 * Turns the text of the segment end fields into exact or fractional endpoints, checks that a
 * segment fits inside one span of the function's domain, and builds the sorted points of the sign
 * line from roots and domain boundaries. The readers return user-facing messages rather than
 * throwing. The one exception is unfinished input, which exactEnd rethrows so readExactSegment can
 * report it separately. extremum turns a pair of derivative signs around a point into a max or min
 * mark, and the RealValue-to-Fraction comparison at the end serves the domain checks.
 */

const val EMPTY_DOMAIN = "Функция не определена ни при одном x"

const val DERIVATIVE_TOO_HEAVY = "Производная слишком громоздкая для инструмента"

const val OUTSIDE_SEGMENT = "Отрезок выходит за область определения функции"

const val SEGMENT_TOO_BIG = "Значения на отрезке слишком большие — возьмите отрезок поменьше"

private val EXPAND = "Раскроем скобки и приведём подобные слагаемые"

private val ORDER = "Запишем многочлен по убыванию степеней"

private val DOMAIN = "Найдём область определения: многочлен определён при всех x"

private val COMMON = "Приведём к одной дроби: раскроем скобки и приведём к общему знаменателю"

private val CANCEL = "Сократим дробь на общий множитель числителя и знаменателя"

private val DOMAIN_FRACTION = "Найдём область определения: знаменатель не может быть равен нулю"

private val DERIVATIVE = "Найдём производную: у xⁿ степень спускается множителем и уменьшается на единицу"

private val DERIVATIVE_FACTORED = "Найдём производную: у xⁿ степень спускается множителем и уменьшается на единицу. Разложим производную на множители — так видны её нули и знаки"

private val QUOTIENT = "Найдём производную по правилу частного: (u/v)′ = (u′v − uv′)/v²"

private val QUOTIENT_FACTORED = "Найдём производную по правилу частного: (u/v)′ = (u′v − uv′)/v². Разложим числитель на множители — так видны его нули и знаки"

private val CRITICAL = "Критические точки — где производная равна нулю или не существует. У многочлена производная есть везде, поэтому решаем f′(x) = 0"

const val CRITICAL_DOMAIN = "Критические точки — где производная равна нулю или не существует. Точки вне области определения критическими не бывают"

const val APPROXIMATE = "Точно эти корни не находятся — значения приближённые"

private val SIGNS = "Определим знак f′ на каждом промежутке: подставим в производную любую точку промежутка"

private val MONOTONY = "Где f′ > 0, функция возрастает, где f′ < 0 — убывает. Концы промежутков включаем"

private val EXTREMA = "Если при переходе через критическую точку производная меняет знак с + на −, это максимум, с − на + — минимум. Если знак не меняется — экстремума нет"

private val SEGMENT_POINTS = "Наибольшее и наименьшее значения на отрезке достигаются либо в критических точках внутри отрезка, либо на его концах. Отберём точки внутри"

private val SEGMENT_VALUES = "Сравним значения функции в этих точках и на концах отрезка"

val MONOTONY_WORDS = Words(
    "f′",
    SignLineKind.MONOTONY,
    "Определим знак f′ на каждом промежутке: подставим в производную любую точку промежутка",
    "Где f′ > 0, функция возрастает, где f′ < 0 — убывает. Концы промежутков включаем",
    "f(x)",
    "возрастает",
    "убывает",
    ::extremum,
)

/** null, если отрезок целиком лежит в одном промежутке области определения; иначе — текст ошибки. */
internal fun shapeSegmentProblem(domain: DomainSet, s: Segment): String? {
    // A span accepts the segment when its left end is absent, lies strictly left of start by
    // approximate value, or is closed and not greater than s.a exactly; the right end is checked
    // the same way. For an open span (0, +∞) and the segment [0, 2], 0 < 0 fails and the end is
    // not closed, so no span accepts it.
    val start = s.a.toDouble()
    val end = s.b.toDouble()
    if (domain.spans.any { sp ->
            (sp.from == null || sp.from.approx < start ||
                (sp.fromClosed && sp.from.compareTo(s.a) <= 0)) &&
                (sp.to == null || end < sp.to.approx ||
                    (sp.toClosed && sp.to.compareTo(s.b) >= 0))
        }
    ) return null
    // This uses the compareTo defined at the end of the document. In the example above, an
    // excluded 0 falls within [0, 2], so the message names that point.
    val pole = domain.excluded.firstOrNull { it >= s.a && it <= s.b }
    return if (pole != null) outsideDomain(pole)
    else "Отрезок выходит за область определения функции"
}

internal fun outsideDomain(x: RealValue): String =
    "На отрезке есть ${xIs(x)}, где функция не определена — возьмите отрезок внутри области определения"

/**
 * Точный конец отрезка: числовое выражение без x и тригонометрии. Не подходит — null;
 * незаконченный ввод пробрасывает PolynomialSyntaxError.
 */
@Throws(PolynomialSyntaxError::class)
private fun exactEnd(text: String): Exact? {
    return try {
        val e = PolynomialParser.parse(text)
        // Anything mentioning x or a trig call is not a number here. A folded constant is kept
        // only if every term key has n equal to 1 and j equal to 0 or 1.
        if (e.hasTrig() || e.hasX()) return null
        e.foldTrigConstant()?.takeIf { exact ->
            exact.terms.keys.all { it.n == 1L && it.j in 0..1 }
        }
    } catch (e: PolynomialSyntaxError) {
        // An incomplete parse is passed up so the caller can ask the user to finish typing. Other
        // syntax errors and arithmetic failures simply mean the text is not an acceptable end.
        if (e.incomplete) throw e
        null
    } catch (e: ArithmeticException) {
        null
    }
}

/**
 * Разбор полей «от / до» с точными концами. Поля полностью пустые — отрезка нет,
 * и это не ошибка.
 */
internal fun readExactSegment(from: String, to: String): ExactSegmentInput {
    if (from.isBlank() && to.isBlank()) return ExactSegmentInput(null, null)
    val texts = listOf(from, to)
    var unfinished = false
    val ends = texts.map { t ->
        if (t.isBlank()) null
        else try {
            // This return exits readExactSegment from inside the map lambda, so the first
            // unacceptable end stops the whole read. If "from" is wrong, its message wins even
            // when "to" is wrong too.
            exactEnd(t) ?: return ExactSegmentInput(
                null,
                "Конец отрезка — число: «${t.trim()}» не подходит"
            )
        } catch (e: PolynomialSyntaxError) {
            unfinished = true
            null
        }
    }
    // Unfinished input is reported before a missing end. This is also the case where the true flag
    // is passed; for wrong text or bad order it is not.
    if (unfinished) return ExactSegmentInput(null, "Допишите конец отрезка", true)
    if (ends.contains(null)) return ExactSegmentInput(
        null, "Введите оба конца отрезка", true
    )
    // The checks above leave no null in ends, so both values are present.
    val (a, b) = ends.map { it!! }
    // Equal ends are rejected as well, because the condition is >=.
    if (a >= b) return ExactSegmentInput(
        null, "Левый конец отрезка меньше правого"
    )
    return ExactSegmentInput(ExactSegment(a, b), null)
}

/** Конец отрезка: постоянный многочлен даёт число, незаконченный ввод — Unfinished, остальное — Wrong. */
private fun endpoint(text: String): End = try {
        val e = PolynomialParser.parse(text).toPolynomial()
        // Any expression that reduces to a constant polynomial counts, so "2+3" gives 5. Its value
        // is the degree-0 coefficient.
        if (e.isConstant) End.Value(e.coefficient(0)) else End.Wrong
    } catch (e: PolynomialSyntaxError) {
        if (e.incomplete) End.Unfinished else End.Wrong
    } catch (e: ArithmeticException) {
        End.Wrong
    }

/** Разбор полей отрезка; ошибка — готовый текст для пользователя. */
internal fun readSegment(from: String, to: String): SegmentInput {
    if (from.isBlank() && to.isBlank()) return SegmentInput(null, null)
    val texts = listOf(from, to)
    // π is rejected before parsing in either field, and "pi" is matched case-insensitively, so
    // "PI" is caught too.
    if (texts.any { it.contains('\u03C0') || it.contains("pi", ignoreCase = true) }) {
        return SegmentInput(
            null,
            "π на концах отрезка — только для функций с sin, cos или tg"
        )
    }
    val ends = texts.map { if (it.isBlank()) null else endpoint(it) }
    // Wrong text is checked before unfinished text. With "abc" and "2+", the message quotes "abc".
    ends.forEachIndexed { i, e ->
        if (e == End.Wrong) {
            return SegmentInput(
                null,
                "Конец отрезка — число: «${texts[i].trim()}» не подходит"
            )
        }
    }
    if (ends.contains(End.Unfinished)) {
        return SegmentInput(null, "Допишите конец отрезка", true)
    }
    if (ends.contains(null)) return SegmentInput(
        null, "Введите оба конца отрезка", true
    )
    // Wrong, Unfinished and blank ends have all returned already, so every element here is
    // End.Value.
    val (a, b) = ends.map { (it as End.Value).x }
    if (a >= b) return SegmentInput(
        null, "Левый конец отрезка меньше правого"
    )
    return SegmentInput(Segment(a, b), null)
}
/** Смена знака производной: с + на − — максимум, с − на + — минимум. */
internal fun extremum(before: Sign, after: Sign): PointMark? = when {
    // Signs +, − give MAX and −, + give MIN. Any pair without a change of sign, such as +, +,
    // gives null.
    before == Sign.PLUS && after == Sign.MINUS -> PointMark.MAX
    before == Sign.MINUS && after == Sign.PLUS -> PointMark.MIN
    else -> null
}

/** Точки числовой прямой: корни внутри области определения и её границы, по возрастанию. */
fun linePoints(roots: List<RealValue>, domain: DomainSet): List<LinePoint> {
    val ends = domain.boundaries
    // A root equal to a boundary is dropped so the point appears only once, as a boundary carrying
    // its closedness. Roots outside the domain are dropped by their approximate value. The merged
    // list is ordered by approx.
    return (roots.filter { r -> ends.none { same(it, r) } && domain.contains(r.approx) }
        .map { LinePoint(it, false) } + ends.map { LinePoint(it, true, domain.closedAt(it)) })
        .sortedBy { it.x.approx }
}

/** Сравнение RealValue с дробью: рациональное — точно (при переполнении — приближённо), остальное — по приближённому значению. */
internal operator fun RealValue.compareTo(q: Fraction): Int =
    if (this is RealValue.Rational) {
        try {
            // A rational value is compared exactly. If the fraction arithmetic overflows, the
            // comparison falls back to doubles, as irrational values always do.
            value.compareTo(q)
        } catch (e: ArithmeticException) {
            approx.compareTo(q.toDouble())
        }
    } else approx.compareTo(q.toDouble())
