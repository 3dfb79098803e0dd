/*
 * Builds the convexity part of a function analysis. It takes the second derivative, finds where it
 * vanishes, reads its sign on each interval, and appends step lines and answer text to Analysis.
 * convexitySteps handles a rational f′ and shapeConvexitySteps handles f′ given as a Shape. Both
 * pass roots to secondSteps, which runs zeros, signs, runs and inflections in that order over one
 * shared grid. When f″ cannot be obtained, a single TOO_HEAVY line is written instead.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.graph.GraphMarkKind

const val SECOND = "Вторая производная — производная от производной"
const val SECOND_FACTORED = "Вторая производная — производная от производной. Разложим её на множители — так видны её нули и знаки"
const val CANDIDATES = "Выпуклость меняется только там, где f″ = 0: решаем f″(x) = 0"
private const val SECOND_SIGNS =
    "Определим знак f″ на каждом промежутке: подставим во вторую производную любую точку промежутка"
private const val CONVEX =
    "Где f″ > 0, график выпуклый вниз («чашка»), где f″ < 0 — выпуклый вверх («шапка»). Концы промежутков включаем"
private const val INFLECTIONS =
    "Точка, где выпуклость меняется, — точка перегиба. Если знак f″ не меняется — перегиба нет"

/** Вторая производная — производная от производной, тоже по правилу частного. */
const val SECOND_QUOTIENT = "Вторая производная — производная от производной, тоже по правилу частного"

/** Та же заметка, когда числитель f″ разложен на множители. */
const val SECOND_QUOTIENT_FACTORED =
    "Вторая производная — производная от производной, тоже по правилу частного. " +
    "Разложим числитель на множители — так видны его нули и знаки"

/** Итог, когда f″ не удаётся разобрать. */
const val TOO_HEAVY = "Вторая производная слишком громоздкая для инструмента"

/** Наибольшая степень числителя f″, для которой ищем его корни. */
const val MAX_ROOTS_DEGREE = 5

/**
 * Wording passed to signs and runs; the lambda marks a point as an inflection only when the signs
 * before and after it differ, and returns null when they are equal.
 */
val CONVEXITY_WORDS = Words(
    "f″",
    SignLineKind.CONVEXITY,
    SECOND_SIGNS,
    CONVEX,
    "график",
    "выпуклый вниз",
    "выпуклый вверх",
    { before, after -> if (before != after) PointMark.INFLECTION else null },
)

/** Вариант CANDIDATES для функции, область определения которой — не вся прямая. */
const val CANDIDATES_DOMAIN =
    "Выпуклость может меняться там, где f″ = 0 или f″ не существует. Точки вне области определения перегибами не бывают"

/** Длиннее этого точное значение y заменяем приближённым. */
private const val MAX_EXACT_Y = 12

/**
 * d is f′; a non-polynomial d goes through the quotient path, while a polynomial d has its
 * numerator differentiated directly.
 */
fun Analysis.convexitySteps(d: RationalFunction) {
    if (!d.isPolynomial) {
        // The denominator powers shifted by one are used only if they match d.den; otherwise null
        // is passed to the derivative.
        val powers = denPowers.shifted(1)
        val carrier = powers.takeIf { it.matches(d.den) }
        // Корни числителя f″ ищем, только пока его степень не больше MAX_ROOTS_DEGREE
        val fast = try {
            val d2 = d.derivative(carrier)
            d2.takeIf { it.num.degree <= MAX_ROOTS_DEGREE }?.let { it to Roots.factor(it.num) }
        } catch (e: ArithmeticException) {
            null
        }
        // Returns only when the roots are available and the attempt succeeds; otherwise control
        // falls through to the TOO_HEAVY line below.
        if (fast != null && attempt {
                val (d2, factored) = fast
                quotientStep(
                    d,
                    carrier,
                    "f″",
                    SECOND_QUOTIENT,
                    SECOND_QUOTIENT_FACTORED,
                    true,
                    d2,
                    factored,
                )
                secondSteps(Shape.Rational(d2), factored.roots.map { it.value })
            }
        ) return
        line(step("Вторая производная — производная от производной"), TOO_HEAVY)
        return
    }

    val d2 = d.num.derivative()

    val (known, factorization) = derivativeStep(
        d2, "f″",
        SECOND,
        SECOND_FACTORED,
    )
    // Без разложения f″ тождественно равна нулю
    if (factorization == null) {
        // The function stops here, so secondSteps never sees an identically zero f″.
        line(known, "f″(x) = 0 при всех x — график прямая: выпуклости и перегибов нет")
        answer.add("График прямая: выпуклости и перегибов нет")
        return
    }

    secondSteps(Shape.Rational(RationalFunction.of(d2)), factorization.roots.map { it.value })
}

/**
 * Точки-кандидаты, знаки f″ на промежутках, промежутки выпуклости и точки перегиба.
 */
fun Analysis.secondSteps(
    d2: Shape,
    roots: List<RealValue>,
    lead: String? = null,
) {
    // The grid keeps points excluded from the domain, since sign intervals split there too, but
    // only included points are offered as f″ = 0 candidates.
    val grid = linePoints(roots, domain)
    val points = grid.filter { !it.excluded }.map { it.x }

    val known = zeros(
        points,
        if (domain.whole) CANDIDATES else CANDIDATES_DOMAIN,
        "f″",
        "точек перегиба нет",
        fellOnExcluded(roots),
        lead,
        everywhere(),
    )
    undefined(known, "f″", "перегиба в ней нет", "перегибов в них нет", fellOnExcluded(roots))

    // For n grid points there are n + 1 interval signs; signs[i] lies left of point i and signs[i
    // + 1] right of it. For example, roots −1 and 1 with signs [+, −, +] make both points
    // inflections.
    val signs = signs(d2, grid, CONVEXITY_WORDS)
    runs(grid, signs, CONVEXITY_WORDS)
    inflections(grid, signs)
}

/**
 * Must get the same grid and signs that secondSteps built, because the signs are indexed by
 * interval around each point.
 */
fun Analysis.inflections(points: List<LinePoint>, signs: List<Sign?>) {
    val known = step(INFLECTIONS)
    val complete = mutableListOf<String>()
    var any = false

    for ((i, point) in points.withIndex()) {
        val x = point.x
        // An excluded point gets a line only when both neighbouring intervals have a sign; it is
        // never listed as an inflection.
        if (point.excluded) {
            if (signs[i] != null && signs[i + 1] != null)
                line(known, "${xIs(x)} — не перегиб: не входит в D(f)").also { any = true }
            continue
        }
        any = true
        val left = signs[i]
        val right = signs[i + 1]
        // A missing sign on either side counts the same as an unchanged sign.
        if (left == null || right == null || left == right) {
            line(known, "${xIs(x)} — не точка перегиба: f″ не меняет знак")
            continue
        }
        val v = value(x)
        val argument = valueText(x, v)
        mark(x, v, GraphMarkKind.INFLECTION, argument)
        // The exact y is kept unless it needs a decimal form and its text exceeds MAX_EXACT_Y
        // characters, in which case the approximation is shown.
        val y = if (needsDecimal(v) && v.text().length > MAX_EXACT_Y) "≈${approxText(v.approx)}"
        else end(v)
        val point = "(${end(x)}; $y)"
        complete.add(point)
        line(known, "${xIs(x)} — точка перегиба, $argument: точка $point")
    }
    // Printed only when no grid point produced a line, for example when the grid is empty.
    if (!any) line(known, "Точек перегиба нет")

    // The answer counts only confirmed inflections, so excluded or sign-preserving points do not
    // appear in it.
    val listed = complete.size
    answer.add(
        when (listed) {
            0 -> "Точек перегиба нет"
            1 -> "Точка перегиба ${complete[0]}"
            else -> "Точки перегиба ${list(complete)}"
        }
    )
}

/**
 * Выпуклость для функции, заданной формой: f″ берётся по правилам SECOND_WORDS.
 */
fun Analysis.shapeConvexitySteps(d1: Shape) {
    // known is the attempt's result; a zero numerator means f″ vanishes everywhere, and otherwise
    // roots and an optional lead go to secondSteps.
    val known = attempt {
        shapeDerivativeStep(d1, "f″", SECOND_WORDS)
            .also {
                if (it.carrier.d.num.isZero) {
                    line(it.step, "f″(x) = 0 ${everywhere()} — выпуклости и перегибов нет")
                    answer.add("Выпуклости и перегибов нет")
                } else {
                    val d2 = it.d
                    val roots = carrierRoots(it.carrier)
                    // The first helper that gives a non-null lead is used; if all give null,
                    // secondSteps runs without a lead.
                    val lead = lnLead(it.carrier) ?: halfLead(it.carrier) ?: expTLead(it.carrier)
                    secondSteps(d2, roots, lead)
                }
            }
    }
    if (known) return
    line(step("Вторая производная — производная от производной"), TOO_HEAVY)
}

private const val SECOND_LOG = "Вторая производная — производная от производной: (ln u)′ = u′/u, произведение — по правилу (uv)′ = u′v + uv′"
private const val SECOND_LOG_A = "Вторая производная — производная от производной: множитель 1/ln a — число, дробь — по правилу частного (u/v)′ = (u′v − uv′)/v²"
private const val SECOND_POW_A = "Вторая производная — производная от производной: числа выносятся, степень числа a снова даёт множитель ln a"
/**
 * This refers to constants declared further down; const values are inlined at compile time, so
 * their text is already present here.
 */
private val SECOND_WORDS = DerivativeWords(
    SECOND_EXP, SECOND_EXP_FACTORED,
    SECOND_LOG, SECOND_LOG, SECOND_LOG,
    SECOND, SECOND_FACTORED,
    SECOND_QUOTIENT, SECOND_QUOTIENT_FACTORED,
    "Вторая производная — производная от производной, снова по правилу степени",
    "Вторая производная — производная от производной, по правилу частного: (u/v)′ = (u′v − uv′)/v², (√u)′ = u′/(2√u)",
    "Вторая производная — производная от производной, по правилу частного: (u/v)′ = (u′v − uv′)/v², (√u)′ = u′/(2√u)",
    "Вторая производная — производная от производной, по правилу частного: (u/v)′ = (u′v − uv′)/v², (√u)′ = u′/(2√u)",
    expT = SECOND_EXP_T,
    logA = SECOND_LOG_A,
    powA = SECOND_POW_A,
)

private const val SECOND_EXP =
    "Вторая производная — производная от производной, снова по правилу произведения"
private const val SECOND_EXP_FACTORED =
    "Вторая производная — производная от производной, снова по правилу произведения. Разложим множитель перед степенью e — так видны нули и знаки"
private const val SECOND_EXP_T = "Вторая производная — производная от производной, тем же правилом для степеней e. Вынесем общую степень e — так видны нули и знаки"
