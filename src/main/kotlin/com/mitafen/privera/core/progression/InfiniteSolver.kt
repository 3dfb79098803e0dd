/*
 * Solves an infinitely decreasing geometric progression, where |q| < 1, from any two of first
 * term, ratio and sum. solve() first rejects a zero first term, a zero sum and a bad given ratio.
 * It then picks a branch by which pair is present and derives the third value. Each step goes to a
 * Writer, along with a table of six partial sums, and done() builds the result.
 */
package com.mitafen.privera.core.progression

import com.mitafen.privera.core.quadratic.Fraction

/** Бесконечно убывающая геометрическая прогрессия: |q| < 1. */
class InfiniteSolver(private val g: Given) {
    private val w = Writer()

    fun solve(): ProgressionResult {
        if (g.first != null && g.first.isZero)
            throw Reject("В геометрической прогрессии нет нулевых членов.", ProgressionField.FIRST)
        if (g.sum != null && g.sum.isZero)
            throw Reject("Сумма бесконечно убывающей прогрессии не бывает нулём.", ProgressionField.SUM)
        // The given ratio is checked before any branch, so 1 − q is never zero where the sum
        // formula divides by it.
        g.step?.let { checkRatio(it, ProgressionField.STEP) }
        var b1: Fraction
        var q: Fraction
        var s: Fraction
        val answer = mutableListOf<String>()

        if (g.first != null && g.step != null) {
            // Сумма: S = b₁/(1 − q). Если дана и S — проверка согласованности.
            b1 = g.first; q = g.step; s = b1 / (Fraction.ONE - q)
            decreasing(q)
            w.step(
                "Сумма всех членов: S = b_{1}/(1 − q).",
                "S = ${num(b1)} : (1 − ${par(q)}) = ${num(s)}",
            )
            // When all three values are given, the computed S must equal the given one. No answer
            // is added, so the result falls back to the consistency message.
            g.sum?.let { if (it != s) mismatchSum(s) }
            if (g.sum == null) answer.add("S = ${num(s)}")
        } else if (g.first != null && g.sum != null) {
            // Найти q: q = 1 − b₁/S; нужно |q| < 1.
            b1 = g.first; s = g.sum
            val ratio = b1 / s; q = Fraction.ONE - ratio
            w.step(
                "Знаменатель — из формулы суммы S = b_{1}/(1 − q).",
                "1 − q = b_{1} : S = ${num(b1)} : ${par(s)} = ${num(ratio)}",
                "q = 1 − ${par(ratio)} = ${num(q)}",
            )
            // This q is derived, so any error points at the SUM field. The message quotes the
            // computed q, and q is zero exactly when b₁ equals S.
            checkRatio(q, ProgressionField.SUM)
            w.add("|q| = ${num(abs(q))} < 1 — прогрессия бесконечно убывающая")
            answer.add("q = ${num(q)}")
        } else if (g.step != null && g.sum != null) {
            // Первый член: b₁ = S·(1 − q).
            q = g.step; s = g.sum; b1 = s * (Fraction.ONE - q)
            decreasing(q)
            w.step(
                "Первый член — из формулы суммы: b_{1} = S(1 − q).",
                "b_{1} = ${num(s)} · (1 − ${par(q)}) = ${num(b1)}",
            )
            answer.add("b_{1} = ${num(b1)}")
        } else {
            throw Reject(
                "Впишите два числа из трёх: первый член, знаменатель или сумму.",
                incomplete = true,
            )
        }

        // Частичные суммы подходят к S.
        val rows = (1..ROWS).map { k ->
            val bk = b1 * q.pow(k - 1)
            val sn = b1 * (Fraction.ONE - q.pow(k)) / (Fraction.ONE - q)
            listOf(k.toString(), num(bk), num(sn))
        }
        w.table(
            "Таблица: частичные суммы подходят к S = ${num(s)}, но не достигают её.",
            rows,
        )
        return w.done(answer.ifEmpty { listOf("Все числа сходятся.") })
    }

    private fun decreasing(q: Fraction) {
        w.step(
            "Прогрессия бесконечно убывающая: |q| < 1, и сумма всех её членов конечна.",
            "|q| = ${num(abs(q))} < 1",
        )
    }

    /**
     * Проверяет, что знаменатель q не равен нулю и |q| < 1; ошибка относится к полю [field],
     * из которого q взят или посчитан.
     */
    private fun checkRatio(q: Fraction, field: ProgressionField) {
        if (q.isZero)
            throw Reject("Знаменатель q не равен нулю.", field)
        if (abs(q) >= Fraction.ONE) {
            val rule = "у бесконечно убывающей прогрессии |q| < 1."
            // A bad given q shows the bare rule. A derived q is quoted first.
            val explain = if (field == ProgressionField.STEP)
                rule.replaceFirstChar { it.uppercase() }
            else
                "По этим числам q = ${num(q)}, а $rule"
            throw Reject(explain, field)
        }
    }

    private fun abs(f: Fraction) = if (f.negative) -f else f

    /**
     * Number of partial-sum rows in the table.
     */
    private companion object { const val ROWS = 6L }
}
