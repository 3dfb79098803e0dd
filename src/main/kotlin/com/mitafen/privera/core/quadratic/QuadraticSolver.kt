/*
 * Solves ax² + bx + c = 0 step by step, producing formula lines tied to numbered step captions, a
 * final answer, and roots for a parabola sketch. solve parses the three coefficient strings and
 * lifts them to one shared decimal scale so that all further arithmetic runs on Long. It then
 * picks one of four branches by which of B and C are zero. Every branch writes into one Builder:
 * step() adds a caption and returns its number, line() attaches a formula line to that number, and
 * the branch sets the answer and appends roots. The graph is built afterwards from those roots and
 * the exact unscaled coefficients.
 */
package com.mitafen.privera.core.quadratic

import com.mitafen.privera.core.graph.GraphSketch
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Решение квадратного уравнения ax² + bx + c = 0 пошагово: строки выкладки
 * с подписями шагов, ответ и корни для графика параболы.
 */
object QuadraticSolver {

    /** Не больше 2 знаков после запятой. */
    const val MAX_DECIMALS = 2

    /** Коэффициенты — целые или до двух десятичных знаков, не больше 10 000 по модулю. */
    const val MAX_ABS = 10_000L

    /** x с нижним индексом: «x₁», «x₂», «x₁,₂». */
    private fun unknownWithSubscript(index: String): List<Piece> = listOf(
        Piece.Plain("x"),
        Piece.Sub(index),
    )

    /** Разобранный коэффициент: значение в целых, число десятичных знаков и исходный текст. */
    private data class Coefficient(
        /** Значение, умноженное на 10^[decimals]: y = scaled / 10^decimals. */
        val scaled: Long,
        val decimals: Int,
        val text: String,
    ) {
        /** Точное значение дробью scaled / 10^decimals. */
        val value: Fraction
            get() {
                // decimals comes from parse and is 0, 1 or 2, so den is 1, 10 or 100; "12,5" gives
                // scaled 125 and decimals 1, so the value is 125/10.
                var den = 1L
                repeat(decimals) { den *= 10 }
                return Fraction.of(scaled, den)
            }
    }

    /**
     * @param a, b, c текст коэффициентов, может быть пустым и с десятичной
     * запятой. Десятичные приводятся к целым умножением на 10^decimals, где
     * decimals — наибольшее число знаков после запятой; дальше всё решение
     * ведётся целыми.
     */
    fun solve(a: String, b: String, c: String): QuadraticResult {
        // These are declared without an initializer so the try block can assign them and they stay
        // val afterwards.
        val ca: Coefficient?
        val cb: Coefficient?
        val cc: Coefficient?
        try {
            // parse returns null for a missing coefficient and throws IllegalArgumentException for
            // bad input; that message becomes the Problem below.
            ca = parse(a)
            cb = parse(b)
            cc = parse(c)
        } catch (e: IllegalArgumentException) {
            return QuadraticResult.Problem(e.message ?: "Не удалось прочитать коэффициенты")
        }

        // Only a is required; a missing b or c is treated as zero from here on.
        val aParsed = ca
            ?: return QuadraticResult.Problem("Введите коэффициент a")
        // The check uses the scaled value, so input such as "0,00" is also caught here.
        if (aParsed.scaled == 0L) {
            return QuadraticResult.Problem(
                "При a = 0 уравнение не квадратное, а линейное: bx + c = 0",
            )
        }

        // The common scale is the largest count of decimals among the coefficients that were
        // entered; a missing one counts as 0.
        val decimals = maxOf(aParsed.decimals, cb?.decimals ?: 0, cc?.decimals ?: 0)

        /** К общему шагу десятичных (decimals) — один общий множитель на все. */
        fun lift(k: Coefficient?): Long {
            if (k == null) return 0L
            var v = k.scaled
            repeat(decimals - k.decimals) { v *= 10 }
            return v
        }

        // These are var because the decimal branch may divide all three by their common factor.
        var A = lift(aParsed)
        var B = lift(cb)
        var C = lift(cc)

        val b = Builder()
        val textA = aParsed.text
        val textB = cb?.text
        val textC = cc?.text

        // The equation as typed is step 0. step() numbers its captions from 1, so this line has no
        // caption of its own.
        b.line(
            pieces = equation(textA, textB, textC),
            step = 0,
        )

        // factor equals the multiplier that lift applied, so the displayed equation matches A, B
        // and C. Input that has only integers skips this block, including the common-factor
        // division.
        if (decimals > 0) {
            var factor = 1L
            repeat(decimals) { factor *= 10 }
            val step = b.step(
                "Коэффициенты десятичные — умножим уравнение на $factor, чтобы они стали целыми.",
            )
            b.line(
                pieces = equation(A, B, C),
                step = step,
            )
            // Continuing the example, 150, 200 and 25 share g = 25, which gives 6x² + 8x + 1 = 0.
            val g = gcd(gcd(A, B), C)
            if (g > 1) {
                A /= g
                B /= g
                C /= g
                val sNow = b.step(
                    "У всех коэффициентов общий множитель $g — разделим на него уравнение.",
                )
                b.line(pieces = equation(A, B, C), step = sNow)
            }
        }

        val sCoeffs = b.step("Выписываем коэффициенты вместе со знаками.")
        b.line(
            pieces = listOf(
                Piece.Plain("a = ${signed(A)}, b = ${signed(B)}, c = ${signed(C)}"),
            ),
            step = sCoeffs,
        )

        // The order of the checks matters: the case with both B and C zero must come before the
        // single-zero cases, or B == 0 would capture it. A is never zero here.
        when {
            B == 0L && C == 0L -> incompleteZero(b, A)
            B == 0L -> incompleteNoB(b, A, C)
            C == 0L -> incompleteNoC(b, A, B)
            else -> full(b, A, B, C)
        }

        // The parabola uses the unscaled coefficients. Multiplying the equation by a constant
        // leaves the roots unchanged, so the roots in the Builder still fit this curve.
        val graph: GraphSketch? = try {
            parabola(
                aParsed.value,
                cb?.value ?: Fraction.ZERO,
                cc?.value ?: Fraction.ZERO,
                b.roots,
                polynomial(textA, textB, textC),
            )
        } catch (e: ArithmeticException) {
            // Без графика: выкладка и корни всё равно остаются.
            null
        }
        return QuadraticResult.Done(
            QuadraticLayout(b.lines, b.captions, b.answer, graph),
        )
    }

    private fun plain(text: String) = Piece.Plain(text)

    // --- вспомогательные построители выкладки ------------------------------

    private fun equation(a: Long, b: Long, c: Long): List<Piece> = listOf(
        plain(terms(listOf(a to "x²", b to "x", c to "")) + " = 0"),
    )

    /**
     * Уравнение по коэффициентам в том виде, как их ввели: нулевые
     * слагаемые пропускаются, единица перед x и x² не пишется, десятичная
     * запятая сохраняется. [a], [b], [c] — текст коэффициентов или null.
     */
    private fun equation(a: String?, b: String?, c: String?): List<Piece> = listOf(
        plain(polynomial(a, b, c) + " = 0"),
    )

    /** Многочлен по тексту коэффициентов со знаками — без нулей и единичных коэффициентов. */
    private fun polynomial(a: String?, b: String?, c: String?): String {
        /** Числовое значение текста коэффициента; пустой или нечисловой — 0. */
        fun polynomialValue(t: String?): Double = t?.replace(',', '.')?.toDoubleOrNull() ?: 0.0

        // The text keeps the coefficients as entered. The Double value only decides whether a term
        // is zero or negative.
        val parts = mutableListOf<String>()
        val terms = listOf(
            Triple(a, polynomialValue(a), "x²"),
            Triple(b, polynomialValue(b), "x"),
            Triple(c, polynomialValue(c), ""),
        )
        for ((text, value, variable) in terms) {
            // A term is skipped when it was not entered or its text parses to zero, such as "0,0".
            if (text == null || value == 0.0) continue
            val negative = value < 0
            // The sign and leading zeros are removed, then a "0" is put back before a bare comma,
            // so "-0,5" becomes "0,5" and "007" becomes "7".
            val digits = text.removePrefix("-").removePrefix("+")
                .trimStart('0').let { if (it.startsWith(",")) "0$it" else it }
            // Only the exact text "1" is hidden before x or x²; "1,0" is still written.
            val number = if (variable.isNotEmpty() && digits == "1") "" else digits
            // The first term gets a tight minus; later terms get a spaced sign, as in "−2x² + x −
            // 3".
            parts += if (parts.isEmpty()) {
                (if (negative) "−" else "") + number + variable
            } else {
                (if (negative) "− " else "+ ") + number + variable
            }
        }
        return parts.joinToString(" ")
    }

    /** Слагаемые «коэффициент · степень x» со знаками — без нулей и единичных коэффициентов. */
    private fun terms(list: List<Pair<Long, String>>): String {
        // This is the Long counterpart of polynomial. The magnitude is printed and the sign is
        // taken from k.
        val parts = mutableListOf<String>()
        for ((k, x) in list) {
            if (k == 0L) continue
            val magnitude = abs(k)
            val number = if (x.isNotEmpty() && magnitude == 1L) "" else magnitude.toString()
            parts += if (parts.isEmpty()) {
                (if (k < 0) "−" else "") + number + x
            } else {
                (if (k < 0) "− " else "+ ") + number + x
            }
        }
        return parts.joinToString(" ")
    }

    /** Отрицательное число — в скобках, чтобы подстановка читалась. */
    private fun sub(n: Long): String = if (n < 0) "(−${-n})" else "$n"

    /** b = c = 0: x² = 0, x = 0. */
    private fun incompleteZero(b: Builder, a: Long) {
        val s1 = b.step("Неполное уравнение: b = 0 и c = 0. Делим на a.")
        // When a is 1, this line would repeat the next one, so it is skipped.
        if (a != 1L) b.line(listOf(plain(terms(listOf(a to "x²")) + " = 0")), s1)
        b.line(listOf(plain("x² = 0")), s1)
        b.line(listOf(plain("x = 0")), s1)
        b.answer = listOf(plain("x = 0"))
        b.roots += Root(0.0, "0")
    }

    private fun incompleteNoB(b: Builder, a: Long, c: Long) {
        // ax² + c = 0  →  x² = −c/a.
        val x2 = Fraction.of(-c, a)
        val s = b.step("Неполное уравнение, b = 0: переносим c вправо и делим на a.")
        if (a != 1L) b.line(listOf(plain(terms(listOf(a to "x²")) + " = ${signed(-c)}")), s)
        b.line(listOf(plain("x² = ${x2.text()}")), s)
        // When −c/a is negative, no roots are added, so the graph receives an empty root list.
        if (x2.negative) {
            val s2 = b.step("Квадрат не бывает отрицательным — корней нет.")
            b.line(listOf(plain("x² = ${x2.text()} < 0 — корней нет")), s2)
            b.answer = listOf(plain("корней нет"))
            return
        }
        // The root is computed via √(num·den) so that only one integer sits under the radical; x²
        // = 1/2 becomes √2/2.
        val sq = Surd.of(x2.num * x2.den)
        // √(num/den) = √(num·den) / den, затем сокращаем на общий делитель.
        val g = gcd(sq.s, x2.den)
        val s1 = sq.s / g
        val den = x2.den / g
        // The four shapes depend on whether the radical came out whole and whether the reduced
        // denominator is 1.
        val x2Reduced = when {
            sq.isInteger && den == 1L -> "$s1"
            sq.isInteger -> "$s1/$den"
            den == 1L -> Surd(s1, sq.m).text()
            else -> Surd(s1, sq.m).text() + "/" + den
        }
        val s2 = b.step(
            "Извлекаем корень — с двумя знаками: и x, и −x в квадрате дают одно число." +
                if (!sq.isInteger) " Приближённо — до сотых." else "",
        )
        // The approximation is shown only for an irrational root; whole roots are exact already.
        val approx = if (sq.isInteger) "" else " ≈ ±${approx(sqrt(x2.toDouble()))}"
        b.line(listOf(plain("x = ±$x2Reduced$approx")), s2)
        b.answer = unknownWithSubscript("1,2") + plain(" = ±$x2Reduced")
        val xVal = sqrt(x2.toDouble())
        // Whole roots get exact Fraction text. Irrational roots get the radical text with its
        // rounded value, and the value itself drives the graph.
        if (sq.isInteger) {
            val positive = Fraction.of(s1, den)
            b.roots += Root(xVal, rootText(positive))
            b.roots += Root(-xVal, rootText(positive.unaryMinus()))
        } else {
            b.roots += Root(xVal, "$x2Reduced ≈ ${approx(xVal)}")
            b.roots += Root(-xVal, "−$x2Reduced ≈ ${approx(-xVal)}")
        }
    }

    private fun incompleteNoC(b: Builder, a: Long, bb: Long) {
        // ax² + bx = 0  →  x(ax + b) = 0, корни 0 и −b/a.
        val root2 = Fraction.of(-bb, a)
        val s1 = b.step(
            "Неполное уравнение, c = 0: выносим x за скобки. " +
                "Делить на x нельзя — потеряется корень x = 0.",
        )
        // For example, a = 2 and b = −6 give "x(2x − 6) = 0".
        b.line(listOf(plain("x(" + terms(listOf(a to "x", bb to "")) + ") = 0")), s1)
        val s2 = b.step(
            "Произведение равно нулю, когда хотя бы один множитель равен нулю.",
        )
        b.line(
            pieces = unknownWithSubscript("1") + plain(" = 0, ") +
                unknownWithSubscript("2") + plain(" = −b/a = " + root2.text() +
                    (root2.decimal()?.let { " = $it" } ?: "")),
            step = s2,
        )
        b.answer = unknownWithSubscript("1") + plain(" = 0, ") +
            unknownWithSubscript("2") + plain(" = " + root2.text())
        // root2 is never zero here, because this branch runs only when B is nonzero.
        b.roots += Root(0.0, "0")
        b.roots += Root(root2.toDouble(), rootText(root2))
    }

    private fun full(b: Builder, a: Long, bb: Long, c: Long) {
        // Коэффициенты уже целые — дискриминант считаем в целых.
        val fourAc = 4 * a * c
        // Each lifted coefficient is at most 10 000 · 100 in size, so b² stays near 10¹² and 4ac
        // near 4·10¹², well within Long.
        val d = bb * bb - fourAc
        // For a = 1, b = −5 and c = 6 this reads "(−5)² − 4 · 1 · 6 = 25 − 24 = " followed by D.
        val discText =
            "D = b² − 4ac = ${sub(bb)}² − 4 · ${sub(a)} · ${sub(c)} = ${bb * bb} " +
                (if (fourAc >= 0) "− $fourAc" else "+ ${-fourAc}") + " = ${signed(d)}"
        val sD = b.step(
            "Дискриминант: D = b² − 4ac." +
                if (bb % 2 == 0L) {
                    " b чётное — можно считать и D/4 = k² − ac, где k = b/2: числа меньше."
                } else {
                    ""
                },
        )
        b.line(listOf(plain(discText)), sD)
        // The D/4 line is only an extra for even b; the roots below are still computed from d. For
        // b = −6, k = −3.
        if (bb % 2 == 0L) {
            val k = bb / 2
            b.line(
                listOf(
                    plain(
                        "можно короче: k = ${signed(k)}, D/4 = k² − ac = " +
                            "${k * k} ${if (a * c < 0) "+ ${-(a * c)}" else "− ${a * c}"} = " +
                            "${signed(k * k - a * c)}",
                    ),
                ),
                sD,
            )
        }

        when {
            d < 0 -> {
                val sNo = b.step(
                    "D < 0 — действительных корней нет. " +
                        "Теорема Виета тут не поможет: о существовании корней она ничего не говорит.",
                )
                b.line(listOf(plain("D = ${signed(d)} < 0 — корней нет")), sNo)
                b.answer = listOf(plain("корней нет"))
            }
            d == 0L -> {
                // корень один, формула x = -b / 2a
                val xf = Fraction.of(-bb, 2 * a)
                val s = b.step(
                    "D = 0 — корень один (два совпадающих): x = −b / 2a.",
                )
                b.line(
                    listOf(
                        plain(
                            "x = −b / 2a = ${signed(-bb)} / ${sub(2 * a)} = " +
                                xf.text() + (xf.decimal()?.let { " = $it" } ?: ""),
                        ),
                    ),
                    s,
                )
                // The single root is passed as both x₁ and x₂, so Vieta checks 2x against −b/a and
                // x² against c/a.
                vieta(b, a, bb, c, x1 = xf.paren(), x1p = xf.paren(),
                    sum = xf.plus(xf), product = xf.times(xf))
                b.answer = listOf(plain("x = " + xf.text()))
                b.roots += Root(xf.toDouble(), rootText(xf))
            }
            else -> twoRoots(b, a, bb, c, d)
        }
    }

    private fun twoRoots(b: Builder, a: Long, bb: Long, c: Long, d: Long) {
        val sq = Surd.of(d)
        val s = b.step(
            "D > 0 — два различных корня. Извлекаем √D" +
                if (!sq.isInteger && sq.s > 1) ", выносим множитель из-под корня." else ".",
        )
        val sqText = sq.text()
        // The simplified form is appended only when the text of sq differs from a plain √d.
        b.line(listOf(plain("√D = √$d" + (if (sqText != "√$d") " = $sqText" else ""))), s)

        // x₁,₂ = (−b ± √D) / 2a  —  формула одна, меняем только знак.
        val p = -bb
        val q = 2 * a
        val form = b.step("Формула корней: x₁,₂ = (−b ± √D) / 2a.")
        b.line(
            unknownWithSubscript("1,2") +
                plain(" = (−b ± √D) / 2a = (" + signed(p) + " ± " + sqText + ") / " + sub(q)),
            form,
        )

        // A whole √D gives rational roots. For a = 1, b = −5 and c = 6: p = 5, q = 2, √D = 1, so
        // r1 = 6/2 and r2 = 4/2.
        if (sq.isInteger) {
            val r1 = Fraction.of(p + sq.s, q)
            val r2 = Fraction.of(p - sq.s, q)
            val s1 = b.step("Первый корень — со знаком «+».")
            b.line(
                unknownWithSubscript("1") + plain(
                    " = (${signed(p)} + ${sq.s}) / ${sub(q)} = " +
                        twoRootsShown(q, p + sq.s, r1),
                ),
                s1,
            )
            val s2 = b.step("Второй — со знаком «−».")
            b.line(
                unknownWithSubscript("2") + plain(
                    " = (${signed(p)} − ${sq.s}) / ${sub(q)} = " +
                        twoRootsShown(q, p - sq.s, r2),
                ),
                s2,
            )
            vieta(b, a, bb, c, x1 = r1.paren(), x1p = r2.paren(),
                sum = r1.plus(r2), product = r1.times(r2))
            val answer = unknownWithSubscript("1") + plain(" = " + r1.text() + ", ") +
                unknownWithSubscript("2") + plain(" = " + r2.text())
            b.answer = answer
            b.roots += Root(r1.toDouble(), rootText(r1))
            b.roots += Root(r2.toDouble(), rootText(r2))
        } else {
            // Сокращаем на общий делитель числителя и знаменателя, минус — в числитель.
            val g = gcd(gcd(p, sq.s), q)
            // A negative a makes q negative; sign then negates both p and q so the minus moves out
            // of the denominator.
            val sign = if (q / g < 0) -1 else 1
            val pp = sign * p / g
            val ss = sq.s / g
            val qq = sign * q / g
            val core = Surd(ss, sq.m).text()
            val exact = when {
                // The four shapes drop a zero numerator term and a denominator of 1, so p = 0 with
                // qq = 1 prints just ±√.
                qq == 1L && pp == 0L -> "±$core"
                qq == 1L -> "${signed(pp)} ± $core"
                pp == 0L -> "±$core/$qq"
                else -> "(${signed(pp)} ± $core) / $qq"
            }
            // The reduction line appears only when something actually changed.
            if (g > 1 || sign < 0) {
                val r = b.step(
                    if (g > 1) "Сокращаем на $g." else "Переносим минус из знаменателя.",
                )
                b.line(unknownWithSubscript("1,2") + plain(" = $exact"), r)
            }
            // The approximations use the unreduced p, q and d, so they do not depend on the
            // reduction above.
            val v = sqrt(d.toDouble())
            val x1 = (p + v) / q
            val x2 = (p - v) / q
            val s1 = b.step(
                "Корни иррациональные: точный ответ — с корнем, приближённо — до сотых.",
            )
            b.line(
                pieces = unknownWithSubscript("1") + plain(" ≈ " + approx(x1) + ", ") +
                    unknownWithSubscript("2") + plain(" ≈ " + approx(x2)),
                step = s1,
            )
            // The sum and product passed here are the same values vieta compares against, so these
            // check lines always report a match, with no substitution shown.
            vieta(b, a, bb, c, x1 = null, x1p = null,
                sum = Fraction.of(-bb, a), product = Fraction.of(c, a))
            val answer = unknownWithSubscript("1,2") + plain(" = $exact")
            b.answer = answer
            // The root values come from the reduced pp, ss and qq. Their text replaces ± with the
            // chosen sign; when exact begins with ±, the positive root simply drops it.
            for (plus in listOf(true, false)) {
                val value = (pp + (if (plus) 1 else -1) * ss * sqrt(sq.m.toDouble())) / qq
                val text = if (exact.startsWith("±")) {
                    (if (plus) "" else "−") + exact.drop(1)
                } else {
                    exact.replace("±", if (plus) "+" else "−")
                }
                b.roots += Root(value, "$text ≈ ${approx(value)}")
            }
        }
    }

    /** Корень дробью «числитель/знаменатель», затем сокращённая дробь и десятичная запись, если есть. */
    private fun twoRootsShown(q: Long, top: Long, r: Fraction): String {
        // The denominator goes through sub, so a negative q prints in parentheses, as in "6/(−2)".
        val denom = sub(q)
        val fraction = "${signed(top)}/$denom"
        val short = r.text()
        // The shorter Fraction text is added only when it differs from the raw
        // numerator/denominator.
        val short2 = if (fraction != short) " = $short" else ""
        val dec = r.decimal()?.let { " = $it" } ?: ""
        return "$fraction$short2$dec"
    }

    /**
     * Проверка теоремой Виета: сумма и произведение корней сверяются с
     * −b/a и c/a. [x1], [x1p] — корни текстом в скобках или null, если
     * подстановку не показываем; [sum] — сумма корней, [product] —
     * произведение.
     */
    private fun vieta(
        b: Builder,
        a: Long,
        bb: Long,
        c: Long,
        x1: String?,
        x1p: String?,
        sum: Fraction,
        product: Fraction,
    ) {
        // Every call adds its own step, so each branch that checks with Vieta gets one captioned
        // check with two lines.
        val s = b.step(
            "Проверка теоремой Виета: x₁ + x₂ = −b/a, x₁ · x₂ = c/a.",
        )
        val shouldSum = Fraction.of(-bb, a)
        val shouldProduct = Fraction.of(c, a)
        // The computed values are compared with == against −b/a and c/a, both built through
        // Fraction.of.
        val ok1 = if (sum == shouldSum) " — сходится" else " — не сходится"
        val ok2 = if (product == shouldProduct) " — сходится" else " — не сходится"
        // When x1 is null, the substitution is left out and only the results are printed.
        val sumText = if (x1 != null) "$x1 + $x1p = " else ""
        b.line(
            pieces = unknownWithSubscript("1") + plain(" + ") + unknownWithSubscript("2") +
                plain(" = $sumText${sum.text()}, −b/a = ${shouldSum.text()}$ok1"),
            step = s,
        )
        val prodText = if (x1 != null) "$x1 · $x1p = " else ""
        b.line(
            pieces = unknownWithSubscript("1") + plain(" · ") + unknownWithSubscript("2") +
                plain(" = $prodText${product.text()}, c/a = ${shouldProduct.text()}$ok2"),
            step = s,
        )
    }

    // --- приведение коэффициента к шагу --------------------------------

    /** Десятичный разделитель — запятая или точка; пустой ввод, «-» и «+» — коэффициент не введён. */
    private fun parse(raw: String): Coefficient? {
        // After this line the text uses a comma separator and an ASCII hyphen. Coefficient.text
        // stores this normalized form, and polynomial relies on it.
        val t = raw.trim().replace('.', ',').replace('−', '-')
        // A bare sign counts as a missing coefficient, not as an error.
        if (t.isEmpty() || t == "-" || t == "+") return null
        val negative = t.startsWith("-")
        val unsigned = t.removePrefix("-").removePrefix("+")
        val intPart = unsigned.substringBefore(',')
        val fracPart = if (unsigned.contains(',')) unsigned.substringAfter(',') else ""
        // Inputs such as "," or "-," also count as missing.
        if (intPart.isEmpty() && fracPart.isEmpty()) return null
        // Any other character is rejected, including a second comma or sign: "1,2,3" fails because
        // fracPart is "2,3".
        if (!(intPart + fracPart).all { it in '0'..'9' }) {
            throw IllegalArgumentException("Коэффициент — число: «$raw» не подходит")
        }
        if (fracPart.length > MAX_DECIMALS) {
            throw IllegalArgumentException("Не больше 2 знаков после запятой")
        }
        // Joining the integer and fraction digits gives the scaled value directly: "12,5" becomes
        // 125 and "0,05" becomes 5.
        val digits = ((intPart.ifEmpty { "0" }) + fracPart)
            .trimStart('0').ifEmpty { "0" }
        // More than nine digits is rejected before toLong, so the parse cannot overflow; nine
        // digits is already above any allowed value.
        if (digits.length > 9) {
            throw IllegalArgumentException("Коэффициенты — до 10000 по модулю")
        }
        val signedValue = digits.toLong() * (if (negative) -1 else 1)
        // The limit follows the decimals, so it is 10 000 scaled by 10 per decimal place:
        // "10000,01" gives 1000001, above 1000000, and is rejected.
        var limit = MAX_ABS
        repeat(fracPart.length) { limit *= 10 }
        if (abs(signedValue) > limit) {
            throw IllegalArgumentException("Коэффициенты — до 10000 по модулю")
        }
        // The result keeps the entered decimal count; solve lifts it to the common scale later.
        return Coefficient(signedValue, fracPart.length, t)
    }

    /** Строитель выкладки: шаги и строки копятся; корни тоже — параболу
     *  рисуем по тем же числам, что и писали. */
    private class Builder {
        val lines = mutableListOf<FormulaLine>()
        val captions = mutableListOf<String>()
        var answer: List<Piece> = emptyList()
        val roots = mutableListOf<Root>()

        /**
         * Returns the 1-based number of the new caption; lines added with this number belong to
         * that caption.
         */
        fun step(caption: String): Int {
            captions += caption
            return captions.size
        }

        /**
         * Lines keep their order of addition, and several lines may share one step number.
         */
        fun line(pieces: List<Piece>, step: Int) {
            lines += FormulaLine(pieces, step)
        }
    }

}
