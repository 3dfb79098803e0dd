package com.mitafen.privera.core.formula

import com.mitafen.privera.core.model.Formula
import com.mitafen.privera.core.model.RpnToken
import kotlin.math.abs

/**
 * Решение формулы относительно одной переменной.
 *
 * Выражение вычисляется при искомой переменной, равной 0 и 1; оно считается
 * линейным по ней, и корень равен −f(0) / (f(1) − f(0)).
 */
object FormulaSolver {

    sealed interface Result {
        data class Value(val value: Double) : Result

        /** [missing] — переменные без значений, кроме искомой. */
        data class NotEnough(val missing: List<String>) : Result

        /** По этим значениям корня нет. */
        data object NoAnswer : Result
    }

    fun solve(formula: Formula, known: Map<String, Double>, unknown: String): Result {
        val missing = formula.variables.map { it.name }
            .filter { it != unknown && !known.containsKey(it) }
        if (missing.isNotEmpty()) return Result.NotEnough(missing)

        // Example: for 2·x − 6, f(0) = −6 and f(1) = −4, so the slope is 2 and the root is 3. A
        // non-linear expression still yields a number, but not necessarily a root.
        val atZero = evaluate(formula.rpn, known + (unknown to 0.0)) ?: return Result.NoAnswer
        val atOne = evaluate(formula.rpn, known + (unknown to 1.0)) ?: return Result.NoAnswer
        val slope = atOne - atZero
        // This is an absolute threshold: when the unknown barely changes the result, there is no
        // single root.
        if (abs(slope) < 1e-12) return Result.NoAnswer
        val value = -atZero / slope
        if (value.isNaN() || value.isInfinite()) return Result.NoAnswer
        return Result.Value(value)
    }

    /** Стековый калькулятор ПОЛИЗа. Любая нелепица — null, не исключение. */
    fun evaluate(rpn: List<RpnToken>, values: Map<String, Double>): Double? {
        val stack = ArrayDeque<Double>()
        for (t in rpn) {
            when {
                // num is checked before variable and op, so a token with several fields set acts
                // as a number.
                t.num != null -> stack.addLast(t.num)
                t.variable != null -> stack.addLast(values[t.variable] ?: return null)
                t.op == "neg" -> stack.addLast(-(stack.removeLastOrNull() ?: return null))
                t.op != null -> {
                    // b is popped first, so a is the left operand, and "a b -" gives a − b.
                    val b = stack.removeLastOrNull() ?: return null
                    val a = stack.removeLastOrNull() ?: return null
                    stack.addLast(apply(t.op, a, b) ?: return null)
                }
                else -> return null
            }
        }
        // An empty expression gives null.
        val result = stack.removeLastOrNull() ?: return null
        // Лишнее на стеке, NaN и бесконечность ответом не считаются.
        if (stack.isNotEmpty() || result.isNaN() || result.isInfinite()) return null
        return result
    }

    private fun apply(op: String, a: Double, b: Double): Double? = when (op) {
        "^" -> pow(a, b)
        "*" -> a * b
        "/" -> if (b == 0.0) null else a / b
        "+" -> a + b
        "-" -> a - b
        else -> null
    }

    /** a^b только для целых неотрицательных показателей, иначе NaN. */
    private fun pow(a: Double, b: Double): Double {
        val n = b.toInt()
        // Example: 2^3 = 8 and x^0 = 1, including 0^0, while 2^0.5 and 2^−1 give NaN, which
        // evaluate then rejects.
        if (b != n.toDouble() || n < 0) return Double.NaN
        var r = 1.0
        repeat(n) { r *= a }
        return r
    }
}
