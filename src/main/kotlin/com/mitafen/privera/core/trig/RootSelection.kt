/*
 * Finds which roots of trigonometric series lie on a closed segment, working in whole degrees.
 * select parses and checks the input, then runs selection on each series, turning a ≤ u + Tk ≤ b
 * into an integer range of k with textbook lines. The roots from all series are merged,
 * deduplicated by degree and sorted into the answer.
 */
package com.mitafen.privera.core.trig

import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.abs

object RootSelection {
    /** Наибольшая длина отрезка в градусах — три оборота. */
    const val MAX_SPAN = 1080

    fun select(seriesText: String, fromText: String, toText: String): RootsResult {
        val series = parseSeries(seriesText)
            ?: return RootsResult.Problem("Серии пишут так: π/6 + 2πk; 5π/6 + 2πk, ±2π/3 + 2πk или (−1)^k π/6 + πk — через точку с запятой")
        if (series.isEmpty()) return RootsResult.Problem("Введите серии корней")
        val from = TrigCircle.parse(fromText)
            ?: return RootsResult.Problem("Начало отрезка — угол через π: −5π/2, 0, 3π")
        val to = TrigCircle.parse(toText)
            ?: return RootsResult.Problem("Конец отрезка — угол через π: −π, 2π, 7π/2")
        // A segment with equal ends is rejected too, so every segment has positive length.
        if (from >= to) return RootsResult.Problem("Начало отрезка должно быть меньше конца")
        // This caps the number of k values per series, since every parsed period is at least one
        // degree.
        if (to - from > MAX_SPAN) return RootsResult.Problem("Отрезок длиннее трёх оборотов — возьмите короче")

        val selections = series.map { selection(it, from, to) }
        // distinctBy runs before sorting, so a degree reached by several series keeps the earliest
        // series index.
        val roots = selections.flatMapIndexed { i, sel -> sel.ks.map { k -> Root(sel.series.at(k), i, k) } }
            .distinctBy { it.degrees }
            .sortedBy { it.degrees }
        val answer = if (roots.isEmpty()) "корней на отрезке нет"
        else roots.joinToString("; ") { TrigCircle.angle(it.degrees, true) }
        return RootsResult.Done(RootsLayout(from, to, selections, roots, answer))
    }

    /** Школьное решение серии: x = u + Tk, u + Tk ∈ [a, b] ⟺ k ∈ [(a−u)/T, (b−u)/T]. */
    private fun selection(s: Series, a: Int, b: Int): SeriesSelection {
        val lines = mutableListOf<String>()
        val g = { d: Int -> TrigCircle.angle(d, true) }
        val tText = period(s.period)

        lines += "${g(a)} ≤ ${s.text} ≤ ${g(b)}"
        if (s.base != 0) lines += "${g(a - s.base)} ≤ $tText ≤ ${g(b - s.base)}"
        val fa = Fraction.of((a - s.base).toLong(), s.period.toLong())
        val fb = Fraction.of((b - s.base).toLong(), s.period.toLong())
        lines += "${fraction(fa)} ≤ k ≤ ${fraction(fb)}"
        // Correct here because parseSeries only yields positive periods. Example: base 30, period
        // 360, segment [0, 720] gives ⌈−30/360⌉ = 0 and ⌊690/360⌋ = 1, so k = 0 and k = 1 (30° and
        // 390°).
        val kMin = (a - s.base).ceilDiv(s.period)
        val kMax = (b - s.base).floorDiv(s.period)
        // When kMin > kMax the range is empty, and the "no integer k" line is written.
        val ks = (kMin..kMax).toList()
        lines += if (ks.isEmpty()) "Целых k нет — корней этой серии на отрезке нет"
        else ks.joinToString("; ") { k -> "k = ${k.signed()}: x = ${g(s.at(k))}" }
        return SeriesSelection(s, lines, ks)
    }

    private fun Int.signed() = if (this < 0) "−${-this}" else "$this"
    private fun fraction(f: Fraction): String =
        (if (f.negative) "−" else "") + Fraction.of(abs(f.num), f.den).text()

    /** ⌊n/d⌋: деление Int округляет к нулю, здесь — вниз. */
    private fun Int.floorDiv(divisor: Int): Int {
        val q = this / divisor
        // Subtract one only when the signs differ and the division is inexact. Example: −7 by 2
        // gives q = −3, and −6 ≠ −7, so the result is −4.
        return if ((this xor divisor) < 0 && q * divisor != this) q - 1 else q
    }

    /** ⌈n/d⌉ как −⌊−n/d⌋. */
    private fun Int.ceilDiv(divisor: Int): Int = -(-this).floorDiv(divisor)

    /** Период в градусах как запись через πk: «nπk» или «nπk/d». */
    internal fun period(d: Int): String {
        val f = Fraction.of(d.toLong(), 180)
        // A numerator of 1 is left out, and a denominator of 1 drops the slash.
        val head = if (f.num == 1L) "πk" else "${f.num}πk"
        return if (f.den == 1L) head else "$head/${f.den}"
    }

    /** Разбор серий корней; null — строка не читается. */
    internal fun parseSeries(input: String): List<Series>? {
        // Both minus signs and pi are unified, and n or m count as k, so the regex sees one
        // spelling.
        val text = input.replace(" ", "").replace('−', '-').replace("pi", "π").replace('n', 'k').replace('m', 'k')
        if (text.isEmpty()) return emptyList()
        val result = mutableListOf<Series>()
        for (part in text.split(';').filter { it.isNotEmpty() }) {
            // Groups: (−1)^k prefix, ± or +-, base text, sign, coefficient, denominator. Example:
            // "π/6+2πk" gives base π/6, coefficient 2 and period 360.
            val m = Regex("^(\\(-1\\)\\^k)?(±|\\+-)?([^k]*?)([+-]?)(\\d*)πk(?:/(\\d+))?$").matchEntire(part)
                ?: return null
            val alternating = m.groupValues[1].isNotEmpty()
            val plusMinus = m.groupValues[2].isNotEmpty()
            val baseText = m.groupValues[3]
            val sign = if (m.groupValues[4] == "-") -1 else 1
            val c = m.groupValues[5].ifEmpty { "1" }.toIntOrNull() ?: return null
            val d = m.groupValues[6].ifEmpty { "1" }.toIntOrNull()?.takeIf { it > 0 } ?: return null
            // The period must be a whole number of degrees, so πk/7 is refused.
            if ((180 * c) % d != 0) return null
            // The sign is dropped because −2πk and +2πk give the same set, and a zero coefficient
            // is refused.
            val period = abs(sign * 180 * c / d).takeIf { it > 0 } ?: return null
            val base = if (baseText.isEmpty()) 0 else TrigCircle.parse(baseText) ?: return null
            when {
                alternating -> {
                    if (period != 180) return null   // серию с (−1)^k принимаем только с πk
                    // (−1)^k u + πk splits into u + 2πk and π − u + 2πk.
                    result += Series(base.norm(360), 360)
                    result += Series((180 - base).norm(360), 360)
                }
                plusMinus -> {
                    result += Series(base.norm(period), period)
                    result += Series((-base).norm(period), period)
                }
                else -> result += Series(base.norm(period), period)
            }
        }
        // Repeats are dropped by Series equality; ±0 + 2πk, for instance, yields Series(0, 360)
        // twice.
        return result.distinct()
    }

    private fun Int.norm(p: Int): Int {
        // % keeps the dividend's sign. With p = 360, 330 becomes −30 and −210 becomes 150.
        var d = this % p
        if (d > 180) d -= p
        if (d <= -180) d += p
        return d
    }
}
