/*
 * Solves a system of two linear equations in u and v by substitution or by addition, and records
 * every step as a caption with formula lines for display. run first makes all coefficients whole
 * numbers by rewriting the mutable e1 and e2, and then runs the chosen method on them. Each method
 * appends steps through step, and every formula line carries the 1-based number of its caption.
 * Both methods end either in degenerate, when there is no solution or infinitely many, or in
 * finish, which checks the pair against the equations saved before scaling. done then packs the
 * collected steps, the answer text and both lines as doubles into a SystemResult.
 */
package com.mitafen.privera.core.linsys

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.lcm
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece
import kotlin.math.abs

/** Хранит текущее состояние двух уравнений, чтобы каждый шаг печатал актуальную систему. */
internal class Solver(
    val names: Pair<String, String>,
    var e1: Linear,
    var e2: Linear,
) {
    /**
     * Both lists only grow, through step. done passes these same lists to the layout, so every
     * step has to be recorded before done is called.
     */
    val captions = mutableListOf<String>()
    val lines = mutableListOf<FormulaLine>()
    val u = names.first
    val v = names.second

    /** Записывает шаг: подпись и относящиеся к ней строки формул. */
    fun step(caption: String, vararg rows: String) {
        captions += caption
        // captions.size is read after the caption is added, so it gives the 1-based number of this
        // step. A step with no rows still counts as a caption.
        rows.forEach { lines += FormulaLine(listOf(Piece.Plain(it)), captions.size) }
    }

    fun run(method: SystemMethod): SystemResult {
        // This is captured before integers() replaces e1 and e2, so the final check substitutes
        // into the equations exactly as they were given.
        val original = e1 to e2
        integers()
        // Any method other than SUBSTITUTION goes to addition.
        return if (method == SystemMethod.SUBSTITUTION) substitution(original) else addition(original)
    }

    /** Домножение на общий знаменатель, если в системе есть дробные коэффициенты. */
    private fun integers() {
        /** Сколько раз домножить уравнение, чтобы исчезли дробные коэффициенты. */
        fun lcmOf(e: Linear) = listOf(e.a, e.b, e.c).fold(1L) { acc, f -> lcm(acc, f.den) }

        // Example: 1/2·u + 1/3·v = 1 folds the denominators 2, 3 and 1 into 6 and becomes 3u + 2v
        // = 6. An equation whose coefficients are already whole gives 1 and stays as it is.
        val fixed = mutableListOf<String>()
        val m1 = lcmOf(e1)
        val m2 = lcmOf(e2)
        if (m1 > 1) { e1 = scale(e1, m1); fixed += "первое — на $m1" }
        if (m2 > 1) { e2 = scale(e2, m2); fixed += "второе — на $m2" }
        // No step is recorded when both factors are 1.
        if (fixed.isNotEmpty())
            step(
                "Умножаем уравнения, чтобы коэффициенты стали целыми: ${fixed.joinToString(", ")}.",
                equation(e1), equation(e2),
            )
    }

    private fun line(e: Linear) = Line(e.a.toDouble(), e.b.toDouble(), e.c.toDouble())

    private fun scale(e: Linear, k: Long) =
        Linear(e.a * Fraction.of(k), e.b * Fraction.of(k), e.c * Fraction.of(k))

    private fun substitution(original: Pair<Linear, Linear>): SystemResult {
        /** Какую переменную из какого уравнения и каким коэффициентом выразить. */
        data class Pick(val eq: Int, val isV: Boolean, val k: Fraction)

        fun ordered(pick: Pick, otherPart: List<String>, namePart: List<String>) =
            if (pick.isV) otherPart + namePart else namePart + otherPart

        // Candidates are tried in this order: v of the first equation, u of the first, v of the
        // second, u of the second. Zero coefficients are dropped. The first coefficient equal to
        // ±1 wins; otherwise the one with the smallest absolute value is used.
        val pick = listOf(
            Pick(1, true, e1.b), Pick(1, false, e1.a),
            Pick(2, true, e2.b), Pick(2, false, e2.a),
        ).filterNot { it.k.isZero }
            .let { nonZero ->
                nonZero.firstOrNull { it.k.num.let { c -> abs(c) == 1L } && it.k.den == 1L }
                    ?: nonZero.minBy { abs(it.k.toDouble()) }
            }
        val from = if (pick.eq == 1) e1 else e2
        val into = if (pick.eq == 1) e2 else e1
        val y = if (pick.isV) v else u
        val x = if (pick.isV) u else v
        val k = pick.k
        val q = if (pick.isV) from.a else from.b
        val fromLabel = if (pick.eq == 1) "первого" else "второго"
        val intoLabel = if (pick.eq == 1) "во второе" else "в первое"
        // Writing the source equation as k·y + q·x = c gives y = (c − q·x)/k. Multiplying by the
        // sign of k keeps the denominator positive. Example: 2u + 3v = 7 picks u with k = 2 and q
        // = 3, so p = 7, r = −3, expr = 2, and u = (7 − 3v)/2.
        val sign = if (k.negative) -1L else 1L
        val p = from.c * Fraction.of(sign)
        val r = -q * Fraction.of(sign)
        val expr = Fraction.of(abs(k.num))
        // A negative constant is moved behind the x term, so −3 + 2v is printed as 2v − 3.
        val exprConstantFirst = !p.negative
        val exprText = linear(p, r, x, exprConstantFirst)
        val exprWhole = if (expr == Fraction.ONE) exprText else "($exprText)/${expr.text()}"
        step(
            if (abs(k.num) == 1L)
                "Выражаем $y из $fromLabel уравнения: коэффициент при $y равен ${k.text()}, дробей не будет."
            else
                "Коэффициента ±1 нет ни у одной переменной — выражаем $y из $fromLabel уравнения дробью.",
            "$y = $exprWhole",
        )

        // coefX and coefY are the other equation's coefficients at the remaining variable and at
        // the expressed one. ordered keeps u before v in the substituted lines.
        val coefX = if (pick.isV) into.a else into.b
        val coefY = if (pick.isV) into.b else into.a
        val substituted = joined(
            ordered(pick, listOfNotNull(if (!coefX.isZero) term(coefX, x) else null), listOf(bracket(coefY, exprText, expr))),
        ) + " = ${into.c.text()}"
        step("Подставляем $intoLabel уравнение — останется уравнение с одной переменной $x.", substituted)

        // Multiplying coefX·x + coefY·(p + r·x)/expr = c by expr gives (a + b2)·x = c2 − b1.
        // Continuing the example with 4u − v = 5: a = −2, b1 = 28, b2 = −12, c2 = 10, so d1 = −14,
        // e0 = −18, and v = 9/7.
        val a = coefX * expr
        val b1 = coefY * p
        val b2 = coefY * r
        val c2 = into.c * expr
        val scaledX = listOfNotNull(if (!a.isZero) term(a, x) else null)
        if (expr != Fraction.ONE)
            step(
                "Умножаем обе части на ${expr.text()}, чтобы избавиться от дроби.",
                joined(ordered(pick, scaledX, listOf(bracket(coefY, exprText, Fraction.ONE)))) + " = ${c2.text()}",
            )

        // The bracket's terms after multiplication keep the order in which the expression was
        // printed. This line still shows c2 on the right, before b1 is moved across.
        val opened = listOfNotNull(
            if (!b1.isZero) constant(b1) else null,
            if (!b2.isZero) term(b2, x) else null,
        ).let { if (exprConstantFirst) it else it.reversed() }
        val d1 = a + b2
        val e0 = c2 - b1
        step(
            "Раскрываем скобки и приводим подобные.",
            joined(ordered(pick, scaledX, opened)).ifEmpty { "0" } + " = ${c2.text()}",
            (if (!d1.isZero) term(d1, x) else "0 · $x") + " = ${e0.text()}",
        )

        // d1 = 0 means x has vanished, and this is handled before the division below.
        degenerate(d1, e0, y, exprWhole)?.let { return it }
        val xv = e0 / d1
        step("Находим $x.",
            "$x = ${e0.text()} : ${d1.paren()} = ${xv.text()}")

        // In the example this gives u = (7 − 3·9/7)/2 = 11/7.
        val yv = (p + r * xv) / expr
        // When r is zero, y does not depend on x, so only its value is printed.
        val yShown = if (r.isZero) ""
            else {
                val rAbs = absF(r)
                val term = if (rAbs == Fraction.ONE) xv.paren() else "${rAbs.text()} · ${xv.paren()}"
                // There are three shapes: no constant, constant first, or the x term first
                // followed by "−" and the absolute value of the negative constant.
                val inner = if (p.isZero) (if (r.negative) "−" else "") + term
                    else if (exprConstantFirst) "${p.text()} ${if (r.negative) "−" else "+"} $term"
                    else "${if (r.negative) "−" else ""}$term − ${absF(p).text()}"
                if (expr == Fraction.ONE) " = $inner" else " = ($inner)/${expr.text()}"
            }
        step("Подставляем $x = ${xv.text()} в выражение для $y.",
            "$y$yShown = ${yv.text()}")

        // The values are put back in (u, v) order, whichever variable was expressed.
        val (vx, vy) = if (pick.isV) xv to yv else yv to xv
        return finish(original, vx, vy)
    }

    private fun addition(original: Pair<Linear, Linear>): SystemResult {
        /** Какую переменную исключить и на что домножить каждое уравнение. */
        data class Plan(val isV: Boolean, val m1: Long, val m2: Long)

        // For the variable to eliminate (v when isV), m is the lcm of the absolute numerators, m1
        // = m/|c1| and m2 = m/|c2|, and m2 is negated when both have the same sign. Example: 3 and
        // −6 give m1 = 2, m2 = 1; 2 and 4 give m1 = 2, m2 = −1. Returns null if either coefficient
        // is zero.
        fun additionPlan(isV: Boolean): Plan? {
            val c1 = if (isV) e1.b else e1.a
            val c2 = if (isV) e2.b else e2.a
            if (c1.isZero || c2.isZero) return null
            val m = lcm(abs(c1.num), abs(c2.num))
            return Plan(isV, m / abs(c1.num), m / abs(c2.num) * (if (c1.negative == c2.negative) -1 else 1))
        }

        val plans = listOfNotNull(additionPlan(true), additionPlan(false))
        // No plan exists when each variable is missing from one of the equations; substitution is
        // then used even though addition was asked for.
        if (plans.isEmpty()) return substitution(original)
        // Plans that leave one equation unmultiplied come first, then the smaller m1 + |m2|. On a
        // tie minWith keeps the first plan, the one for v.
        val plan = plans.minWith(
            compareBy({ if (it.m1 == 1L || abs(it.m2) == 1L) 0 else 1 }, { it.m1 + abs(it.m2) }),
        )
        val y = if (plan.isV) v else u
        val x = if (plan.isV) u else v
        val a1 = scale(e1, plan.m1)
        val a2 = scale(e2, plan.m2)
        val coefX = if (plan.isV) a1.b else a1.a

        // m1 = 1 with m2 = −1 means the coefficients are equal, so the step is shown as
        // subtracting the original equations. a2 is still e2 times −1, so the sum below is that
        // same difference.
        if (plan.m1 == 1L && plan.m2 == -1L) {
            step(
                "Коэффициенты при $y равны — вычитаем второе уравнение из первого, и $y исчезнет.",
                "(${equationLeft(e1)}) − (${equationLeft(e2)}) = ${e1.c.text()} − ${e2.c.paren()}",
            )
        } else if (plan.m1 == 1L && plan.m2 == 1L) {
            step(
                "Коэффициенты при $y уже противоположны — складываем уравнения, и $y исчезнет.",
                "(${equationLeft(e1)}) + (${equationLeft(e2)}) = ${e1.c.text()} + ${e2.c.paren()}",
            )
        } else {
            val what = listOfNotNull(
                if (plan.m1 != 1L) "первое — на ${plan.m1}" else null,
                if (plan.m2 != 1L) "второе — на ${signedText(plan.m2)}" else null,
            ).joinToString(", ")
            step(
                "Умножаем уравнения, чтобы коэффициенты при $y стали противоположными: $what. Умножаем всё уравнение, включая правую часть.",
                equation(a1), equation(a2),
            )
            step("Складываем уравнения почленно — $y исчезнет.",
                "(${equationLeft(a1)}) + (${equationLeft(a2)}) = ${a1.c.text()} + ${a2.c.paren()}")
        }

        val sum = Linear(a1.a + a2.a, a1.b + a2.b, a1.c + a2.c)
        val coef = if (plan.isV) sum.a else sum.b
        // The eliminated coefficients have to cancel; otherwise check throws
        // IllegalStateException.
        check(coefX + (if (plan.isV) a2.b else a2.a) == Fraction.ZERO)
        step("Остаётся уравнение с одной переменной.",
            "${if (!coef.isZero) term(coef, x) else "0 · $x"} = ${sum.c.text()}")

        // With no expression text, the infinite case describes the solutions through the first
        // equation as scaled by integers().
        degenerate(coef, sum.c, y, null)?.let { return it }
        val xv = sum.c / coef
        step("Находим $x.",
            "$x = ${sum.c.text()} : ${coef.paren()} = ${xv.text()}")

        // Both equations qualify, because the plan required nonzero coefficients at y. The smaller
        // coefficient wins (weighted by 100), then the smaller right side. y is then found as (c −
        // x2·xv)/c2.
        val candidates = listOf(1 to e1, 2 to e2).filterNot { (if (plan.isV) it.second.b else it.second.a).isZero }
        val chosen = candidates.minBy { (_, e) ->
            abs((if (plan.isV) e.b else e.a).toDouble()) * 100 + abs(e.c.toDouble())
        }
        val (eqy, e) = chosen
        val c2 = if (plan.isV) e.b else e.a
        val x2 = if (plan.isV) e.a else e.b
        val ax = x2 * xv
        val cy = e.c - ax
        val yv = cy / c2
        val xTerm = if (x2.isZero) null else coefText(x2) + xv.paren()
        val orderedXy = if (plan.isV) listOfNotNull(xTerm, term(c2, y)) else listOfNotNull(term(c2, y), xTerm)
        step(
            "Подставляем $x = ${xv.text()} ${if (eqy == 1) "в первое" else "во второе"} уравнение.",
            "${joined(orderedXy)} = ${e.c.text()}",
            "${term(c2, y)} = ${e.c.text()} ${if (ax.negative) "+" else "−"} ${absF(ax).text()} = ${cy.text()}",
            "$y = ${yv.text()}",
        )

        val (vx, vy) = if (plan.isV) xv to yv else yv to xv
        return finish(original, vx, vy)
    }

    /** Случай с 0·x = d: нет решений или бесконечно много. */
    private fun degenerate(
        a: Fraction, b: Fraction, x: String,
        expr: String?,
    ): SystemResult? {
        // a is the coefficient of the only variable left; a nonzero a returns null so the caller
        // goes on to divide.
        if (!a.isZero) return null
        if (b.isZero) {
            val eq = expr?.let { "$x = $it" } ?: "${equationLeft(e1)} = ${e1.c.text()}"
            step("Получилось верное равенство 0 = 0 при любом значении: уравнения задают одну прямую.", "0 = 0")
            return done("Бесконечно много решений: все пары, для которых $eq", SystemKind.INFINITE, null)
        }
        step("Получилось неверное равенство 0 = ${b.text()}: прямые параллельны и не пересекаются.", "0 = ${b.text()}")
        return done("Решений нет", SystemKind.NONE, null)
    }

    /**
     * The left sides are evaluated at the pair in the equations as originally given.
     */
    private fun finish(original: Pair<Linear, Linear>, x: Fraction, y: Fraction): SystemResult {
        step("Проверка: подставляем пару в оба исходных уравнения — получаются верные равенства.",
            "${checkLeft(original.first, x, y)} = ${original.first.a.times(x).plus(original.first.b.times(y)).text()}",
            "${checkLeft(original.second, x, y)} = ${original.second.a.times(x).plus(original.second.b.times(y)).text()}")
        return done("(${x.text()}; ${y.text()})", SystemKind.ONE, x to y)
    }

    /**
     * The lines come from the current e1 and e2; scaling by a positive factor in integers() does
     * not change the line an equation describes.
     */
    private fun done(answer: String, kind: SystemKind, solution: Pair<Fraction, Fraction>?): SystemResult.Done =
        SystemResult.Done(
            SystemLayout(lines, captions, answer, kind,
                names, line(e1) to line(e2), solution?.let { it.first.toDouble() to it.second.toDouble() }),
        )

    /**
     * Builds a·(x) + b·(y). A coefficient of ±1 shows only the value; any other shows its absolute
     * value followed by " · ". The sign becomes a leading "−" on the first part, or a separating
     * "+ " or "− " after it. Zero coefficients are left out.
     */
    private fun checkLeft(e: Linear, x: Fraction, y: Fraction): String {
        val parts = mutableListOf<String>()
        fun add(k: Fraction, value: Fraction) {
            if (k.isZero) return
            val body = if (abs(k.num) == 1L && k.den == 1L) value.paren()
                else "${absF(k).text()} · ${value.paren()}"
            parts += if (parts.isEmpty()) {
                if (k.negative) "−$body" else body
            } else {
                if (k.negative) "− $body" else "+ $body"
            }
        }
        add(e.a, x)
        add(e.b, y)
        return parts.joinToString(" ")
    }

    fun equation(e: Linear) = "${equationLeft(e)} = ${e.c.text()}"

    /**
     * Gives an empty string when both coefficients are zero.
     */
    fun equationLeft(e: Linear): String {
        val parts = listOfNotNull(
            if (e.a.isZero) null else term(e.a, u),
            if (e.b.isZero) null else term(e.b, v),
        )
        return joined(parts)
    }

    /**
     * The coefficient is written directly before the name: 3 and u give "3u", and −1 gives "−u".
     */
    fun term(k: Fraction, name: String) = when {
        k == Fraction.ONE -> name
        k == -Fraction.ONE -> "−$name"
        else -> "${k.text()}$name"
    }

    fun constant(k: Fraction) = k.text()

    /**
     * A prefix for a coefficient multiplying a value in parentheses; it is empty for 1.
     */
    fun coefText(k: Fraction) = when {
        k == Fraction.ONE -> ""
        k == -Fraction.ONE -> "−"
        else -> "${k.text()} · "
    }

    /**
     * A den of 1 adds no division suffix, as in the step after multiplying by expr.
     */
    fun bracket(k: Fraction, inner: String, den: Fraction): String {
        val suffix = if (den == Fraction.ONE) "" else "/${den.text()}"
        return when {
            k == Fraction.ONE -> "($inner)$suffix"
            k == -Fraction.ONE -> "−($inner)$suffix"
            else -> "${k.text()}($inner)$suffix"
        }
    }

    /**
     * Each part carries its own sign. A leading U+2212 minus on any part after the first becomes "
     * − ", so ["2u", "−3v"] gives "2u − 3v". Only that character is recognized, not the ASCII
     * hyphen.
     */
    fun joined(parts: List<String>): String = buildString {
        parts.forEachIndexed { index, part ->
            if (index == 0) append(part)
            else if (part.startsWith("−")) append(" − ").append(part.drop(1))
            else append(" + ").append(part)
        }
    }

    /** Записывает выражение p + r·name; константа идёт первой, если constantFirst. */
    fun linear(p: Fraction, r: Fraction, name: String, constantFirst: Boolean): String {
        val parts = listOfNotNull(
            if (p.isZero) null else p.text(),
            if (r.isZero) null else term(r, name),
        )
        val ordered = if (constantFirst) parts else parts.reversed()
        // When both terms are zero the result is "0".
        return joined(ordered).ifEmpty { "0" }
    }

    /**
     * Uses the U+2212 minus, like every other formula string here.
     */
    fun signedText(n: Long) = if (n < 0) "−${-n}" else n.toString()

    fun absF(f: Fraction) = if (f.negative) -f else f
}
