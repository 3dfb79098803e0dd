/*
 * Turns typed side lengths and angle degrees into exact values wrapped in Parsed results, with a
 * user-facing message on failure. Input is normalized first, so dots and spaces don't matter. A
 * side is split on '/' and then on '√' into coefficient, radicand and denominator, which are
 * multiplied into one Exact. Angles are decimal fractions kept strictly between 0 and 180. Helpers
 * report problems by throwing the private Bad, which side and angle catch and turn into
 * Parsed.Bad.
 */
package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.calculus.Exact
import com.mitafen.privera.core.quadratic.Fraction

/**
 * Typed side and angle values for the triangle calculator, parsed into exact numbers
 * with no floating point.
 *
 * Accepted side forms: `7`, `2,5`, `√3`, `3√2`, `√18/3`, `6/4`.
 * Angles are pure decimal degrees: `30`, `37,5`.
 */
object TriangleInput {

    /**
     * MAX_ABS caps whole parts and radicands; MAX_DEN caps only the '/' denominator.
     */
    const val MAX_ABS = 10_000L
    const val MAX_DECIMALS = 2
    const val MAX_DEN = 1000L

    /** Validator messages shown to the user. */
    const val SIDE_FORMAT = "Сторона — число, корень или дробь: 7, 2,5, 3√2, √3/2"
    const val SIDE_POSITIVE = "Сторона — положительное число"
    const val ANGLE_FORMAT = "Угол — число градусов: 30, 37,5"
    const val ANGLE_RANGE = "Угол — от 0 до 180 градусов, не включая концы"
    const val TOO_BIG = "Числа — до 10 000, два знака после запятой"

    /**
     * Used only for control flow: the message is the text shown to the user.
     */
    private class Bad(message: String) : Exception(message)

    internal fun side(raw: String): Parsed {
        val t = normalize(raw)
        return try {
            // denominator part is OPTIONAL: `3√2` alone is a side.
            val parts = t.split('/')
            if (parts.size > 2) throw Bad(SIDE_FORMAT)
            val den = parts.getOrNull(1)?.let { integer(it, SIDE_FORMAT) }
            if (den == 0L) throw Bad(SIDE_FORMAT)
            if (den != null && den > MAX_DEN) throw Bad(TOO_BIG)
            val sqrtParts = parts[0].split('√')
            if (sqrtParts.size > 2) throw Bad(SIDE_FORMAT)
            // Example "√18/3": parts ["√18","3"], sqrtParts ["","18"], so coefficient 1, radicand
            // 18, denominator 3, giving √18·1/3.
            val coefficient = when {
                // bare `√X` — implicit coefficient 1
                sqrtParts[0].isEmpty() && sqrtParts.size == 2 -> Fraction.ONE
                else -> number(sqrtParts[0], SIDE_FORMAT)
            }
            val radicand = sqrtParts.getOrNull(1)?.let { integer(it, SIDE_FORMAT) }

            var value = Exact.of(coefficient)
            if (radicand != null) value *= Exact.sqrtOf(Fraction.of(radicand))
            if (den != null) value *= Fraction.of(1, den)
            // Zero comes from inputs like "0", "0√5" or "3√0"; it is reported as a sign problem,
            // not a format one.
            if (value.isZero) return Parsed.Bad(SIDE_POSITIVE)
            Parsed.Side(TValue.of(value), t)
        } catch (e: Bad) {
            Parsed.Bad(e.message!!)
        }
    }

    internal fun angle(raw: String): Parsed {
        val t = normalize(raw)
        return try {
            val deg = number(t, ANGLE_FORMAT)
            if (deg.isZero || deg >= Fraction.of(180)) return Parsed.Bad(ANGLE_RANGE)
            Parsed.Angle(deg, t)
        } catch (e: Bad) {
            Parsed.Bad(e.message!!)
        }
    }

    /**
     * The comma is the decimal separator, so "2.5" becomes "2,5".
     */
    private fun normalize(s: String) = s.trim().replace('.', ',').replace(" ", "")

    private fun number(s: String, format: String): Fraction {
        val intPart = s.substringBefore(',')
        val fracPart = if (',' in s) s.substringAfter(',') else ""
        if (intPart.isEmpty() || !intPart.all { it in '0'..'9' } ||
            !fracPart.all { it in '0'..'9' }
        ) throw Bad(format)
        if (',' in s && fracPart.isEmpty()) throw Bad(format)
        // The digit-length check runs before toLong, so very long digit strings fail as TOO_BIG
        // instead of overflowing.
        if (fracPart.length > MAX_DECIMALS || intPart.trimStart('0').length > 5) throw Bad(TOO_BIG)
        val whole = intPart.toLong()
        if (whole > MAX_ABS) throw Bad(TOO_BIG)
        var scale = 1L
        // Example "37,5": scale 10, whole 37, giving 375/10.
        repeat(fracPart.length) { scale *= 10 }
        return Fraction.of(whole * scale + fracPart.ifEmpty { "0" }.toLong(), scale)
    }

    private fun integer(s: String, format: String): Long {
        if (s.isEmpty() || !s.all { it in '0'..'9' }) throw Bad(format)
        if (s.trimStart('0').length > 5) throw Bad(TOO_BIG)
        val n = s.toLong()
        if (n > MAX_ABS) throw Bad(TOO_BIG)
        return n
    }
}
