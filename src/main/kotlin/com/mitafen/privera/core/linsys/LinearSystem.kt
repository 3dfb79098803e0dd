/*
 * Turns two typed equations into a system ax + by = c and hands it to Solver with the chosen
 * method. names runs first and picks the two variable letters from both equations together. parse
 * then uses that pair to place each term of each equation into a, b or c. Any SystemError or
 * overflow is returned as a Problem with a message.
 */
package com.mitafen.privera.core.linsys

import com.mitafen.privera.core.quadratic.Fraction

/**
 * Системы двух линейных уравнений с двумя буквенными переменными.
 */
public object LinearSystem {

    public const val MAX_LENGTH = 40

    /**
     * ArithmeticException here covers overflow from Math.multiplyExact in number.
     */
    public fun solve(first: String, second: String, method: SystemMethod): SystemResult = try {
        val names = names(first, second)
        val e1 = parse(first, names, "первом")
        val e2 = parse(second, names, "втором")
        Solver(names, e1, e2).run(method)
    } catch (e: SystemError) {
        SystemResult.Problem(e.message ?: "Не удалось разобрать систему")
    } catch (e: ArithmeticException) {
        SystemResult.Problem("Слишком большие числа")
    }

    // ----- переменные --------------------------------------------------------

    private fun names(first: String, second: String): Pair<String, String> {
        // Letters are collected after Cyrillic х/у are folded into x/y, then sorted, so the
        // alphabetically first letter becomes the first variable: "2y + x = 3" gives (x, y).
        val letters = (latin(first) + latin(second)).filter { it.isLetter() }.toSet().sorted()
        if (first.isBlank() || second.isBlank()) throw SystemError("Введите оба уравнения")
        if (letters.size > 2) {
            throw SystemError("Переменных больше двух: ${letters.joinToString(", ")}")
        }
        if (letters.size < 2) {
            // Во всей системе одна буква: вторую берём следующей по алфавиту,
            // а для «y» и «z» — пару x, y.
            val known = letters.firstOrNull() ?: throw SystemError("В уравнениях нет переменных")
            return when (known) {
                'y', 'z' -> "x" to "y"
                else -> "$known" to "${known + 1}"
            }
        }
        return letters[0].toString() to letters[1].toString()
    }

    /** Русские «х» и «у» — те же переменные, что латинские x и y. */
    private fun latin(s: String): String = s
        .replace('х', 'x').replace('у', 'y')
        .replace('Х', 'x').replace('У', 'y')
        .lowercase()

    // ----- разбор -----------------------------------------------------------

    internal fun parse(input: String, names: Pair<String, String>, which: String): Linear {
        // Spaces are dropped, and dashes, the middle dot and the decimal comma are mapped to
        // ASCII, so "1,5 · x" becomes "1.5*x"; MAX_LENGTH is checked on this shortened text.
        var s = latin(input).replace(" ", "")
            .replace('−', '-').replace('–', '-')
            .replace('·', '*').replace(',', '.')
        if (s.isEmpty()) throw SystemError("Введите оба уравнения")
        if (s.length > MAX_LENGTH) throw SystemError("Слишком длинное уравнение: до 40 знаков")

        // Exactly one '=' with text on both sides is needed: "x=y=1" splits into three parts, and
        // "=5" has an empty part.
        val parts = s.split('=')
        if (parts.size != 2 || parts.any { it.isEmpty() }) {
            throw SystemError("В $which уравнении нужен один знак «=»")
        }
        var a = Fraction.ZERO
        var b = Fraction.ZERO
        var c = Fraction.ZERO
        for ((index, side) in parts.withIndex()) {
            // Right-side terms are negated to move them left, and constants are negated again into
            // c, so "2x = 3 - y" gives a=2, b=1, c=3.
            val sign = if (index == 0) 1L else -1L
            for ((coef, name) in terms(side, which)) {
                val signed = coef * Fraction.of(sign)
                when (name) {
                    null -> c -= signed
                    names.first -> a += signed
                    else -> b += signed
                }
            }
        }
        // For example, "x = x + 1" cancels both variables.
        if (a.isZero && b.isZero) {
            throw SystemError("В $which уравнении переменные сократились — это не уравнение с двумя переменными")
        }
        return Linear(a, b, c)
    }

    /** Одночлены одной части уравнения: знак, коэффициент и переменная (null — свободный член). */
    private fun terms(part: String, which: String): List<Pair<Fraction, String?>> {
        val result = mutableListOf<Pair<Fraction, String?>>()
        // коэффициент: целое, десятичное или дробь через «/»
        val term = Regex("([+-]?)(\\d+(?:\\.\\d+)?(?:/\\d+)?)?\\*?([a-z])?")
        var pos = 0
        while (pos < part.length) {
            val m = term.matchAt(part, pos)
            // An empty match would leave pos unchanged and loop forever, and a lone sign or a bare
            // '*' has neither a number nor a letter.
            if (m == null || m.value.isEmpty() || m.value == "+" || m.value == "-" || m.groupValues[2].isEmpty() && m.groupValues[3].isEmpty()) {
                throw SystemError("Не разобрать запись в $which уравнении: «${part.substring(pos)}»")
            }
            val sign = if (m.groupValues[1] == "-") -1L else 1L
            val digits = m.groupValues[2].ifEmpty { null }
            // A term with no digits, such as "-x", gets coefficient 1 before its sign is applied.
            val coef = digits?.let(::number) ?: Fraction.ONE
            val variable = m.groupValues[3].ifEmpty { null }
            result += coef * Fraction.of(sign) to variable
            pos = m.range.last + 1
        }
        return result
    }

    /**
     * The decimal part is scaled into an integer: "1.25/2" gives 125/100 divided by 2, which is
     * 5/8.
     */
    private fun number(s: String): Fraction {
        val (top, bottom) = if (s.contains('/')) s.substringBefore('/') to s.substringAfter('/') else s to "1"
        val den = bottom.toLongOrNull()?.takeIf { it > 0 } ?: throw SystemError("Делить на ноль нельзя")
        val digits = top.substringAfter('.', "")
        var scale = 1L
        // On overflow, multiplyExact throws ArithmeticException, which solve reports as numbers
        // that are too large.
        repeat(digits.length) { scale = Math.multiplyExact(scale, 10L) }
        val whole = top.replace(".", "").toLongOrNull() ?: throw SystemError("Слишком длинное число: $top")
        return Fraction.of(whole, scale) / Fraction.of(den)
    }

}
