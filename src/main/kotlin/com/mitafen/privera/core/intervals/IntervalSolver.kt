package com.mitafen.privera.core.intervals

import com.mitafen.privera.core.calculus.AnalysisBlock
import com.mitafen.privera.core.calculus.AnalysisLayout
import com.mitafen.privera.core.calculus.AnalysisResult
import com.mitafen.privera.core.calculus.Expr
import com.mitafen.privera.core.calculus.Factor
import com.mitafen.privera.core.calculus.Factorization
import com.mitafen.privera.core.calculus.Polynomial
import com.mitafen.privera.core.calculus.PolynomialParser
import com.mitafen.privera.core.calculus.PolynomialSyntaxError
import com.mitafen.privera.core.calculus.RealValue
import com.mitafen.privera.core.calculus.Roots
import com.mitafen.privera.core.calculus.Sign
import com.mitafen.privera.core.calculus.SignLineKind
import com.mitafen.privera.core.calculus.SignPoint
import com.mitafen.privera.core.calculus.end
import com.mitafen.privera.core.calculus.excludedPoints
import com.mitafen.privera.core.calculus.factoredNumerator
import com.mitafen.privera.core.calculus.factoredOver
import com.mitafen.privera.core.calculus.fold
import com.mitafen.privera.core.calculus.dividesByX
import com.mitafen.privera.core.calculus.hasTrig
import com.mitafen.privera.core.calculus.hasX
import com.mitafen.privera.core.calculus.isExact
import com.mitafen.privera.core.calculus.list
import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.calculus.merge
import com.mitafen.privera.core.calculus.needsShape
import com.mitafen.privera.core.calculus.pieces
import com.mitafen.privera.core.calculus.same
import com.mitafen.privera.core.calculus.short
import com.mitafen.privera.core.calculus.xIs
import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/**
 * Solves rational inequalities `left <sign> right` by the interval method —
 * the pipeline: move everything to one side over a common denominator →
 * factor numerator and denominator → mark zeros → alternate signs from the
 * right → answer as a union of intervals.
 *
 * Workflow steps accumulate in `blocks` as formula lines; the sign map is a
 * chart. [solve] returns [AnalysisResult.Done] or [AnalysisResult.Problem].
 */
object IntervalSolver {

    /** A sample inequality. */
    const val EXAMPLE = "(x − 1)(x − 4)/(x + 3) ≤ 0"

    /** Message for numbers too big for the exact arithmetic. */
    const val TOO_BIG = "Слишком большие числа — возьмите коэффициенты поменьше"

    /** Message for inequalities this method can't solve. */
    const val ONLY_RATIONAL = "Инструмент решает неравенства с многочленами и дробями — " +
        "без e, ln, корней и тригонометрии"

    private const val MAX_DEGREE = 6

    /**
     * Parses and solves the inequality, returning the full workflow layout or
     * a problem card. Parse errors come from [PolynomialParser].
     */
    fun solve(text: String): AnalysisResult {
        val sides = when (val split = split(text)) {
            is Split.Bad -> return split.problem
            is Split.Ok -> {
                val parsed = listOf(split.left, split.right).map { side ->
                    val expr = try {
                        PolynomialParser.parse(side)
                    } catch (e: PolynomialSyntaxError) {
                        // map is inline, so this return leaves solve itself with the problem card
                        // instead of only skipping the side.
                        return AnalysisResult.Problem(e.message ?: "Не удалось прочитать неравенство", e.incomplete)
                    } catch (e: ArithmeticException) {
                        return AnalysisResult.Problem(TOO_BIG)
                    }
                    if (expr.needsShape() || expr.hasTrig()) {
                        return AnalysisResult.Problem(ONLY_RATIONAL)
                    }
                    expr
                }

                // parsed keeps the order of listOf above: index 0 is the left side, index 1 the
                // right.
                Triple(parsed[0], split.relation, parsed[1])
            }
        }

        // Building the Builder already folds, subtracts and factors in its property initializers,
        // so exceptions from those are caught here too.
        return try {
            val (left, relation, right) = sides
            Builder(left, relation, right).build()
        } catch (e: PolynomialSyntaxError) {
            AnalysisResult.Problem(e.message ?: "Не удалось прочитать неравенство", e.incomplete)
        } catch (e: ArithmeticException) {
            AnalysisResult.Problem(TOO_BIG)
        }
    }

    /** Исходный вид неравенства: левая часть, знак, правая часть. */
    private sealed interface Split {
        data class Ok(val left: String, val relation: Relation, val right: String) : Split
        data class Bad(val problem: AnalysisResult.Problem) : Split
    }

    private fun splitProblem(message: String, incomplete: Boolean = false) =
        Split.Bad(AnalysisResult.Problem(message, incomplete))

    /**
     * Разделяет текст на левую часть, знак неравенства и правую часть.
     * ❌ Нет знака неравенства, знаков несколько или это уравнение.
     */
    private fun split(text: String): Split {
        // Two-character relations are folded into ≤ and ≥ before any other check. Otherwise the
        // '=' test below would reject "x <= 1" as an equation, and the scan would not find a
        // single relation sign.
        val t = text
            .replace("<=", "≤").replace(">=", "≥")
            .replace("=<", "≤").replace("=>", "≥")
        val i = t.indices.filter { t[it] in "<>≤≥" }
        // This runs after folding, so any '=' still left is a real equation sign. It is checked
        // before the sign count, so "x < 1 = 2" is reported as an equation.
        if ('=' in t || '≠' in t) {
            return splitProblem("Нужен знак неравенства: <, >, ≤ или ≥ — это уравнение")
        }
        if (i.isEmpty()) {
            // Blank input and a missing sign are marked incomplete, since the user may still be
            // typing. A blank left side (139) is not, because typing starts there.
            return if (t.isBlank()) {
                splitProblem("Введите неравенство", true)
            } else {
                splitProblem("Допишите знак неравенства: <, >, ≤ или ≥", true)
            }
        }
        if (i.size > 1) {
            return splitProblem("Знак неравенства — один: двойное неравенство " +
                "решите как систему двух")
        }
        val at = i.single()
        val relation = when (t[at]) {
            '<' -> Relation.LESS
            '>' -> Relation.GREATER
            '≤' -> Relation.LESS_EQ
            else -> Relation.GREATER_EQ
        }
        val left = t.substring(0, at)
        val right = t.substring(at + 1)
        if (left.isBlank()) return splitProblem("Введите левую часть неравенства")
        if (right.isBlank()) return splitProblem("Допишите правую часть неравенства", true)

        return Split.Ok(left, relation, right)
    }

    /**
     * The answer as a union of intervals and single points, or «Решений нет»
     * when there are none.
     */
    internal fun answerText(parts: List<Part>): String {
        // An empty part list always gives «Решений нет», never "x ∈ ".
        if (parts.isEmpty()) return "Решений нет"
        val intervals = parts.joinToString(" ∪ ") {
            when (it) {
                is Part.Point -> "{" + end(it.x) + "}"
                is Part.Range -> (if (it.from == null) "(−∞"
                    else (if (it.fromClosed) "[" else "(") + end(it.from)) + "; " +
                    (if (it.to == null) "+∞)"
                    else end(it.to) + (if (it.toClosed) "]" else ")"))
            }
        }

        return "x ∈ $intervals"
    }

    /** Solves without the written steps; `null` if the text doesn't split into two sides. */
    internal fun solution(text: String): IntervalSolution? {
        // Unlike solve, this does not catch parser or arithmetic exceptions, does not reject
        // shapes the method can't handle, and lets the degree check in Builder throw through.
        val split = split(text) as? Split.Ok ?: return null
        return Builder(
            PolynomialParser.parse(split.left),
            split.relation,
            PolynomialParser.parse(split.right),
        ).solution()
    }

    private fun paren(p: List<Piece>): List<Piece> =
        listOf<Piece>(Piece.Plain("(")) + p + Piece.Plain(")")

    /** Shape checks of the written left side: whether it is already a product of expanded factors. */
    private fun Expr.isMonomial(): Boolean = when (this) {
        is Expr.Num, Expr.X -> true
        is Expr.Pow -> (base == Expr.X || base is Expr.Num) && exponent is Expr.Num
        is Expr.Neg -> operand.isMonomial()
        is Expr.Binary -> op == '*' && left.isMonomial() && right.isMonomial() ||
            op == '/' && left.isMonomial() && right is Expr.Num
        else -> false
    }

    private fun Expr.isSumOfMonomials(): Boolean = when (this) {
        is Expr.Binary ->
            if (op != '+' && op != '-') isMonomial()
            else left.isSumOfMonomials() && right.isSumOfMonomials()
        is Expr.Neg -> operand.isSumOfMonomials()
        else -> isMonomial()
    }

    private fun Expr.isFactorForm(): Boolean = when (this) {
        is Expr.Binary ->
            if (op != '*' && op != '/') isSumOfMonomials()
            else left.isFactorForm() && right.isFactorForm()
        is Expr.Pow -> base.isFactorForm() && exponent is Expr.Num
        is Expr.Neg -> operand.isFactorForm()
        else -> isSumOfMonomials()
    }

    /** Builds the solution of `left <relation> right` with its written steps. */
    private class Builder(
        private val left: Expr,
        private val relation: Relation,
        private val right: Expr,
    ) {
        private val blocks = mutableListOf<AnalysisBlock>()
        private val captions = mutableListOf<String>()

        /**
         * Step numbers start at 1. Number 0 is used only for the original inequality line in
         * build, which has no caption.
         */
        private fun step(caption: String): Int {
            captions += caption
            return captions.size
        }

        /** Adds a formula line to [step]; consecutive formula lines go into one block. */
        private fun line(step: Int, vararg parts: Any) {
            // Strings go through markup, Pieces pass as they are, and lists keep only their Piece
            // elements. Any other type is a programming error.
            val pieces = merge(parts.flatMap {
                when (it) {
                    is String -> markup(it)
                    is Piece -> listOf(it)
                    is List<*> -> it.filterIsInstance<Piece>()
                    else -> error("кусок записи: $it")
                }
            })

            // Consecutive lines share one Formula block. A SignLine block added in between ends
            // the run, so the next line starts a new block.
            when (val last = blocks.lastOrNull()) {
                is AnalysisBlock.Formula ->
                    blocks[blocks.lastIndex] =
                        last.copy(lines = last.lines + FormulaLine(pieces, step))

                else -> blocks += AnalysisBlock.Formula(listOf(FormulaLine(pieces, step)))
            }
        }

        private val leftFolded = left.fold()
        private val rightFolded = right.fold()

        /** The right side is zero. */
        private val rightIsZero =
            rightFolded.value.num.isZero && rightFolded.denominators.isEmpty()

        /** The form `left <relation> 0` over one numerator and denominator. */
        private val moved = leftFolded.value - rightFolded.value
        private val num: Polynomial = moved.num
        private val den: Polynomial = moved.den

        /** Holes on the line: zeros of the denominators from both sides. */
        private val holes = excludedPoints(leftFolded.denominators + rightFolded.denominators)

        /**
         * Properties initialize in declaration order. This check must follow num and den and
         * precede numF and denF, so a polynomial of degree above MAX_DEGREE is never factored.
         */
        init {
            if (num.degree > MAX_DEGREE || den.degree > MAX_DEGREE) {
                throw PolynomialSyntaxError("После переноса степень числителя и знаменателя — до 6 каждая")
            }
        }

        /** Numerator factorization: `null` if the numerator is identically 0. */
        private val numF = if (num.isZero) null else Roots.factor(num)

        /** Denominator factorization: constants are not factored — the "constant" correction takes care of them. */
        private val denF =
            if (den.isConstant) Factorization(den.coefficient(0), emptyList(), emptyList())
            else Roots.factor(den)

        /**
         * The numerator/denominator constant ratio: dividing `P/Q` by a negative
         * number flips the sign and the relation.
         */
        private val constant = (numF?.constant ?: Fraction.ZERO) / denF.constant
        /**
         * Dividing by a negative constant reverses the relation. For example, −2(x − 1) > 0
         * becomes (x − 1) < 0.
         */
        private val normalized = if (constant.negative) relation.flipped() else relation

        /** Factors with real roots, in the order of the factorization. */
        private fun rooted(f: Factorization) = f.factors.filter { rootsOf(it).isNotEmpty() }

        /** Factors without real roots, keep sign everywhere. */
        private fun positive(f: Factorization) = f.factors.filter { rootsOf(it).isEmpty() }

        /** Real roots of a factor, cached by its polynomial. */
        private val rootCache = mutableMapOf<Polynomial, List<RealValue>>()

        private fun rootsOf(f: Factor): List<RealValue> =
            rootCache.getOrPut(f.polynomial) {
                // x has the single root 0 and is not factored again.
                if (f.polynomial == Polynomial.X) listOf(RealValue.Rational(Fraction.ZERO))
                else Roots.factor(f.polynomial).roots.map { it.value }
            }

        /**
         * Zeros of the numerator and the denominator and the holes, sorted left
         * to right; points at the same x are merged into one.
         */
        private val points: List<ZeroPoint> by lazy {
            val out = mutableListOf<ZeroPoint>()
            // Numerator roots carry their power in num and denominator roots in den. Holes come in
            // with zero multiplicities and only the hole flag.
            numF?.let { f -> rooted(f).forEach { factor -> rootsOf(factor).forEach { addPoint(out, it, factor.power, 0, false, factor.polynomial) } } }
            rooted(denF).forEach { factor -> rootsOf(factor).forEach { addPoint(out, it, 0, factor.power, false, factor.polynomial) } }
            holes.forEach { x -> addPoint(out, x, 0, 0, true, null) }
            // Sorting happens after merging, so each x appears once, in increasing order.
            out.sortedBy { it.x.approx }
        }

        /** Signs of the intervals for the condition `F > 0`, filled in from the right. */
        private val signs: List<Sign> by lazy {
            // There are points.size + 1 signs. Only points whose flips is true switch the sign.
            // For (x − 1)(x − 4)/(x + 3), with points −3, 1 and 4 that each flip, the result is
            // [−, +, −, +].
            val out = ArrayDeque<Sign>()
            // The rightmost interval is «+» because the constant has already been divided out:
            // only monic real-root factors and always-positive factors are left.
            var sign = Sign.PLUS
            out.addFirst(sign) // right of the rightmost point
            points.asReversed().forEach {
                if (it.flips) sign = if (sign == Sign.PLUS) Sign.MINUS else Sign.PLUS
                out.addFirst(sign)
            }
            out.toList() // index 0 = the leftmost interval
        }

        /** The answer without the written steps. */
        fun solution(): IntervalSolution {
            // A zero numerator gives no sign chart. A strict relation has no solutions, and a
            // non-strict one holds on the whole domain. The signs are only placeholders of the
            // right length, and the relation is not normalized.
            if (numF == null) {
                val parts = if (relation.strict) emptyList() else domainParts()
                return IntervalSolution(
                    relation,
                    points,
                    List(points.size + 1) { Sign.PLUS },
                    parts,
                )
            }
            return IntervalSolution(normalized, points, signs, answerParts())
        }

        /**
         * Holes split the line into open ranges. Holes at −3 and 2 give (−∞; −3), (−3; 2) and (2;
         * +∞). With no holes the result is the single range (−∞; +∞).
         */
        private fun domainParts(): List<Part> {
            val holes = points.filter { it.excluded }.map { it.x }
            return listOf<RealValue?>(null)
                .plus(holes)
                .plus(listOf<RealValue?>(null))
                .zipWithNext()
                .map { (from, to) -> Part.Range(from, to, false, false) }
        }

        private fun answerParts(): List<Part> {
            val want = if (normalized.wantPlus) Sign.PLUS else Sign.MINUS
            val intervalChosen = signs.map { it == want }
            // A point is included only if the relation is non-strict, the numerator vanishes
            // there, and it is not excluded. A shared zero of numerator and denominator therefore
            // stays hollow.
            val pointChosen =
                points.map { !normalized.strict && it.num > 0 && !it.excluded }
            val n = points.size
            // k runs over intervals (even) and points (odd) from left to right
            fun chosen(k: Int) =
                if (k % 2 == 0) intervalChosen[k / 2] else pointChosen[k / 2]

            return buildList {
                var k = 0
                // There are 2n + 1 slots: even k is the interval k/2, odd k is the point k/2. A
                // run of chosen slots becomes one Part. For (x − 1)(x − 4)/(x + 3) ≤ 0 the chosen
                // slots are k = 0 and k = 3..5, which gives (−∞; −3) ∪ [1; 4].
                while (k < 2 * n + 1) {
                    if (!chosen(k)) {
                        k += 1
                        continue
                    }
                    val start = k
                    while (k + 1 < 2 * n + 1 && chosen(k + 1)) k += 1
                    val end = k
                    // A chosen point with no chosen interval on either side becomes a lone {x}.
                    if (start == end && start % 2 == 1) {
                        add(Part.Point(points[start / 2].x))
                    } else {
                        add(
                            Part.Range(
                                from = if (start % 2 == 1) points[start / 2].x
                                else if (start == 0) null else points[start / 2 - 1].x,
                                to = if (end % 2 == 1) points[end / 2].x
                                else if (end == 2 * n) null else points[end / 2].x,
                                fromClosed = start % 2 == 1,
                                toClosed = end % 2 == 1,
                            ),
                        )
                    }
                    k += 1
                }
            }
        }

        fun build(): AnalysisResult {
            val solution = solution()
            val leftPieces = left.pieces()
            line(0, leftPieces, " " + relation.text + " ", right.pieces())

            val movedPieces = moved.pieces()

            // Number of factors with x as the expression is written.
            fun writtenFactors(e: Expr): Int = when (e) {
                is Expr.Binary -> {
                    if (e.op == '*' || e.op == '/') writtenFactors(e.left) + writtenFactors(e.right)
                    else if (e.hasX()) 1 else 0
                }

                is Expr.Pow -> writtenFactors(e.base)
                is Expr.Neg -> writtenFactors(e.operand)
                else -> if (e.hasX()) 1 else 0
            }

            fun Expr.sumsFractions(): Boolean = when (this) {
                is Expr.Binary -> (op == '+' || op == '-') && (left.dividesByX() || right.dividesByX()) ||
                    left.sumsFractions() || right.sumsFractions()
                is Expr.Neg -> operand.sumsFractions()
                is Expr.Pow -> base.sumsFractions()
                else -> false
            }

            // ① Move everything to the left side

            val common = !rightIsZero || !left.isFactorForm()
            if (common) {
                val caption = when {
                    rightIsZero && left.sumsFractions() -> "Приводим к общему знаменателю"
                    rightIsZero -> "Раскрываем скобки и приводим подобные"
                    !moved.isPolynomial ||
                        !leftFolded.value.isPolynomial ||
                        !rightFolded.value.isPolynomial -> "Переносим всё в левую часть и приводим к общему знаменателю"
                    else -> "Переносим всё в левую часть"
                }
                val s = step(caption)
                // A sum, difference or negation on the right is put in parentheses so the line
                // reads a − (b + c) and not a − b + c.
                val sub = if (
                    (right is Expr.Binary && (right.op == '+' || right.op == '-')) ||
                    right is Expr.Neg
                ) paren(right.pieces()) else right.pieces()
                if (!rightIsZero) {
                    line(s, leftPieces, " − ", sub, " " + relation.text + " 0")
                }
                line(s, movedPieces, " " + relation.text + " 0")
            }

            // This local numF is non-null and shadows the property for the rest of build.
            // divideOut and normalizedPieces rely on reaching them only past this return.
            val numF = numF ?: return zeroNumerator(solution)

            // ② Factorization

            val factored =
                if (moved.isPolynomial) factoredNumerator(num)
                else merge(factoredNumerator(num) + Piece.Plain("/") + factoredOver(den))
            // The factorization is compared with the line the user last saw: the moved form, or
            // the original left side when moving was skipped.
            val current = if (common) movedPieces else leftPieces
            // Don't restate a product that was already written factored:
            // `x/((x − 2)(x − 3)) < 0` is factorized as it stands, and the step
            // would be an exact copy of the line above.
            val alreadyFactored = !common &&
                writtenFactors(left) == numF.factors.size + denF.factors.size
            // The factorization line is shown only if it adds something, differs from the current
            // line, and the input was not already written in the same factors.
            if ((splits(numF) || splits(denF)) && factored != current && !alreadyFactored) {
                val s = step("Раскладываем на множители")
                line(s, factored, " " + relation.text + " 0")
            }

            // ③ Drop the constant and the factors of constant sign
            divideOut()

            // With no real zeros, every factor was dropped in divideOut. The left side is then
            // effectively 1 and the sign is the same everywhere.
            if (points.isEmpty()) { // no zeros left: the sign is constant
                val s = step("Записываем ответ")
                line(s, "1 " + normalized.text + " 0 — " +
                    if (normalized.wantPlus) "верно при всех x" else "неверно ни при каком x")
                return done(solution)
            }

            // ④ Zeros

            zeros()

            // ⑤ Signs

            signLine(solution)

            // ⑥ Answer

            val s = step("Записываем ответ")
            val what = if (normalized.wantPlus) "«+»" else "«−»"
            val dots = if (normalized.strict) "" else " и закрашенные точки"
            line(s, "Неравенство " + normalized.text + " 0: нужны промежутки " +
                "со знаком " + what + dots)
            val lonely = solution.parts.filterIsInstance<Part.Point>()
            if (lonely.isNotEmpty()) {
                val xs = list(lonely.map { xIs(it.x) })
                line(
                    s, xs + " — " +
                        (if (lonely.size == 1) "отдельная точка" else "отдельные точки") +
                        ": знак рядом другой, но там левая часть равна нулю",
                )
            }

            return done(solution)
        }

        /**
         * A zero numerator: `0 ⋚ 0` holds over the whole domain or nowhere —
         * the factorized form and its signs don't need to be drawn.
         */
        private fun Builder.zeroNumerator(solution: IntervalSolution): AnalysisResult {
            val s = step("Левая часть равна нулю")
            val holds = !relation.strict
            val any = points.any { it.excluded }
            line(
                s,
                "0 " + relation.text + " 0 — " +
                    if (holds) "верно " + (if (any) "при всех x из области определения" else "при всех x")
                    else "неверно ни при каком x",
            )
            return done(solution)
        }

        /**
         * Removes the constant and the factors without real roots: each such
         * factor is shown as positive everywhere, a negative constant flips
         * the relation.
         */
        private fun divideOut() {
            val numF = numF!!
            val keep = positive(numF) + positive(denF)
            // Nothing to remove: a constant of exactly 1 and no root-free factors, so this step is
            // left out.
            if (constant == Fraction.ONE && keep.isEmpty()) return

            val s = step(
                if (constant.negative) "Делим на отрицательное число и меняем знак"
                else "Убираем множители постоянного знака",
            )
            keep.forEach {
                // The D < 0 reason is given only for quadratics. Other root-free factors get the
                // plain claim.
                val why = if (it.polynomial.degree == 2)
                    " (D < 0, старший коэффициент положительный)" else ""
                line(s, it.polynomial.pieces(), " > 0 при всех x" + why +
                    " — на знак не влияет")
            }
            if (constant != Fraction.ONE) {
                val c = constant.short()
                line(
                    s,
                    if (constant.negative)
                        "Делим обе части на $c < 0 — знак неравенства меняется"
                    else "Делим обе части на $c > 0",
                )
            }
            line(s, normalizedPieces(), " "  + normalized.text + " 0")
        }

        /** The normalized left side from the factors with real roots: `P`, or `P/Q` when a denominator is left. */
        private fun normalizedPieces(): List<Piece> {
            val i = numF!!
            val top = rooted(i)
            val bottom = rooted(denF)
            val topPieces =
                if (top.isEmpty()) listOf<Piece>(Piece.Plain("1"))
                else Factorization(Fraction.ONE, top, emptyList()).pieces()
            if (bottom.isEmpty()) return topPieces
            // The numerator is bracketed only if it is a single first-power factor with several
            // terms, as in (x − 1)/x. A product is already bracketed by its own pieces.
            val needsTop = top.size == 1 && top[0].power == 1 && top[0].polynomial.terms >= 2
            val needsBottom = bottom.size > 1 ||
                bottom[0].power == 1 && bottom[0].polynomial.terms >= 2
            val bottomPieces = Factorization(Fraction.ONE, bottom, emptyList()).pieces()
            return merge(
                (if (needsTop) paren(topPieces) else topPieces) +
                    Piece.Plain("/") +
                    (if (needsBottom) paren(bottomPieces) else bottomPieces)
            )
        }

        /** Marks the zeros: numerator, denominator, shared ones and holes. */
        private fun zeros() {
            val approximate = points.any { !it.x.isExact() }
            val s = step(
                if (approximate) "Отмечаем нули на прямой. Точно эти корни не находятся — " +
                    "значения приближённые"
                else "Отмечаем нули на прямой",
            )
            val num = points.filter { it.num > 0 }.map { xIs(it.x) }
            val den = points.filter { it.den > 0 }.map { xIs(it.x) }
            // With no denominator zeros, the numerator zeros are called just «нули» and not «нули
            // числителя».
            val polynomial = den.isEmpty()
            if (num.isNotEmpty()) {
                line(
                    s,
                    (if (num.size == 1) "Нуль" else "Нули") +
                        (if (polynomial) "" else " числителя") + ": " + list(num) + " — " +
                        if (relation.strict) (if (num.size == 1) "выколотая" else "выколотые") +
                            ": неравенство строгое" else
                            (if (num.size == 1) "закрашенная" else "закрашенные") +
                            ": неравенство нестрогое",
                )
            } else if (!polynomial) {
                line(s, "Числитель в нуль не обращается")
            }
            if (den.isNotEmpty()) {
                line(
                    s,
                    (if (den.size == 1) "Нуль знаменателя" else "Нули знаменателя") + ": " +
                        list(den) + " — " +
                        (if (den.size == 1) "выколотая" else "выколотые") +
                        ": на нуль делить нельзя",
                )
            }
            // Points that are zeros of both the numerator and the denominator.
            val both = points.filter { it.num > 0 && it.den > 0 }
            if (both.isNotEmpty()) {
                val xs = list(both.map { xIs(it.x) })
                line(
                    s,
                    xs + " — нуль и числителя, и знаменателя: " +
                        (if (both.size == 1) "точка выколотая" else "точки выколотые"),
                )
            }

            // Holes where a written denominator vanishes, though the reduced denominator has no zero there.
            val onlyHoles = points.filter { it.hole && it.den == 0 }
            if (onlyHoles.isNotEmpty()) {
                val xs = list(onlyHoles.map { xIs(it.x) })
                line(
                    s,
                    xs + " — в записи на нуль там делят: " +
                        if (onlyHoles.size == 1) "точка выколотая" else "точки выколотые",
                )
            }
        }

        /** Explains the signs from right to left and adds the sign chart. */
        private fun signLine(solution: IntervalSolution) {
            val s = step("Расставляем знаки справа налево")
            line(
                s,
                "Справа от всех точек — «+»: старшие коэффициенты положительные",
            )
            // Flipping points that are zeros of only one side are grouped into one line. Every
            // other point gets its own line below, right to left.
            val plain = points.asReversed().filter { it.flips && (it.num == 0 || it.den == 0) }
            if (plain.isNotEmpty()) {
                line(
                    s,
                    "Через " + list(plain.map { xIs(it.x) }) + " знак меняется: " +
                        if (plain.size == 1) "множитель в нечётной степени"
                        else "множители в нечётной степени",
                )
            }
            // The other points get one line each.
            points.asReversed().forEach {
                if (it in plain) return@forEach
                val at = "Через " + xIs(it.x) + " знак"
                val factorPieces = it.factor?.let { f -> f.pieces() }.orEmpty()
                val change = if (it.flips) "меняется" else "не меняется"
                fun parity(p: ZeroPoint) =
                    if (p.flips) "нечётная" else "чётная"
                when {
                    // A zero of both the numerator and the denominator.
                    it.num > 0 && it.den > 0 ->
                        line(
                            s,
                            at + " " + change + ": ", factorPieces,
                            " и в числителе, и в знаменателе — вместе " +
                                parity(it) + " степень",
                        )

                    // Both multiplicities are zero only for a pure hole, which never changes the
                    // sign.
                    it.num == 0 && it.den == 0 ->
                        line(s, at + " не меняется: ни числитель, ни знаменатель там не нуль")
                    else ->
                        // Even power: the sign survives the point.
                        line(s, at + " не меняется: ", factorPieces, " в чётной степени")
                }
            }

            // Numerator zeros of a non-strict inequality are filled, the rest hollow.
            val marks = points.map {
                // This is the same rule as pointChosen in answerParts, so the filled dots on the
                // chart match the points in the answer.
                val closed = !relation.strict && it.num > 0 && !it.excluded
                SignPoint(markup(end(it.x)), null, !closed)
            }
            blocks += AnalysisBlock.SignLine(
                emptyList(),
                marks,
                solution.signs,
                s,
                SignLineKind.INTERVALS,
            )
        }

        /** Whether the factorization says more than the polynomial itself: a constant, several factors or a power. */
        private fun splits(f: Factorization?) =
            f != null && f.factors.isNotEmpty() &&
                (f.constant != Fraction.ONE || f.factors.size != 1 || f.factors[0].power != 1)

        /** Adds a point, or adds the multiplicities to the point already at the same x. */
        private fun addPoint(
            out: MutableList<ZeroPoint>,
            x: RealValue, num: Int, den: Int, hole: Boolean, factor: Polynomial?,
        ) {
            // same compares by value, since exact and approximate roots may be different objects
            // for one x. Merging adds multiplicities, combines the hole flags, and keeps the first
            // factor seen.
            val i = out.indexOfFirst { same(it.x, x) }
            if (i < 0) out += ZeroPoint(x, num, den, hole, factor)
            else {
                val p = out[i]
                out[i] = p.copy(num = p.num + num, den = p.den + den,
                    hole = p.hole || hole, factor = p.factor ?: factor)
            }
        }

        /** Wraps the steps and the answer line into the result. */
        private fun done(solution: IntervalSolution): AnalysisResult {
            val answer = answerText(solution.parts)
            return AnalysisResult.Done(AnalysisLayout(blocks, captions, markup(answer)))
        }
    }
}
