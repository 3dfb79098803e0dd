package com.mitafen.privera.core.calculus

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
        if (hasTrig(expr)) return trigResult(expr, from, to, full)
        if (needsShape(expr)) return shapeResult(expr, from, to, full)
        // Folding can fail after a successful parse, so syntax and overflow errors are caught
        // again here.
        val (written, excluded) = try {
            val folded = fold(expr)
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
            val shape = foldTrig(expr)
            val d = derivative(shape) as Shape.Trig
            val carrier = trigCarrier(d)
            // Носитель-произведение со степенью выше 5 не решается.
            if (carrier == null || (carrier is TrigCarrier.Product && carrier.d.degree > 5)) {
                return AnalysisResult.Problem("Такой вид функции инструмент пока не решает")
            }
            val input = readExactSegment(from, to)
            var segment = input.value
            var problem = input.problem
            if (segment != null) {
                // Полюсы ищутся только при ненулевом c; точка вне области важнее длины отрезка.
                val pole = if (shape.c.isZero()) null else poles(segment.a, segment.b).firstOrNull()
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
            val fold = foldShape(expr)
            val shape = shape(fold)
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
            } else carrier(derivative(shape))?.let { q ->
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
