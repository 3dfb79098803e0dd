/*
 * Turns resistance text into exact fractions and runs the solver. Any solver failure becomes a
 * Problem result with a readable message instead of an exception.
 */
package com.mitafen.privera.core.circuit

import com.mitafen.privera.core.quadratic.Fraction

object CircuitSolver {

    const val MAX_LENGTH = 10

    /**
     * Reads a positive decimal number (comma or point as separator),
     * at most 1 000 000 and not zero.
     */
    internal fun parse(text: String): Fraction? {
        // Allows up to seven integer digits and three decimals, with no sign or exponent, so
        // "12,5" matches but "-3" does not.
        val m = Regex("""(\d{1,7})(?:\.(\d{1,3}))?""")
            .matchEntire(text.trim().replace(',', '.')) ?: return null
        var scale = 1L
        // The scale is ten to the number of decimals, so "12.5" becomes 125/10.
        repeat(m.groupValues[2].length) { scale *= 10 }
        val value = Fraction.of(
            (m.groupValues[1] + m.groupValues[2]).toLong(),
            scale,
        )
        return value.takeUnless { it.isZero || it > Fraction.of(1_000_000L) }
    }

    fun solve(input: CircuitInput): CircuitResult = try {
        Solver(input).run()
    } catch (e: CircuitError) {
        CircuitResult.Problem(e.message ?: "Не удалось рассчитать цепь")
    } catch (_: ArithmeticException) {
        // Arithmetic and argument exceptions both map to the same too-bulky-numbers message.
        CircuitResult.Problem("Слишком громоздкие числа для точного расчёта")
    } catch (_: IllegalArgumentException) {
        CircuitResult.Problem("Слишком громоздкие числа для точного расчёта")
    }
}
