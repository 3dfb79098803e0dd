/*
 * Turns an angle in whole degrees into a unit-circle reading. follow tracks a dragged angle and
 * snaps it to table angles, and parse turns typed text into degrees. read collects the four
 * function values from value, which takes exact table forms for multiples of 15° and a
 * four-decimal approximation otherwise. Where the angle lies beyond one turn or outside the first
 * quarter, read also writes chains that strip full turns, reduce to an acute reference angle and
 * apply the quarter's sign. follow clamps angles to ±LIMIT, while parse rejects anything outside
 * that range.
 */
package com.mitafen.privera.core.trig

import com.mitafen.privera.core.calculus.Exact
import com.mitafen.privera.core.calculus.ExactBasis
import com.mitafen.privera.core.calculus.cosTable
import com.mitafen.privera.core.calculus.sinTable
import com.mitafen.privera.core.calculus.tgTable
import com.mitafen.privera.core.calculus.text
import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

/**
 * Единичная окружность: чтение угла, значения тригонометрических функций и формулы приведения.
 */
object TrigCircle {

    /** Радиус «таблицы»: в ±4° от табличного угла подставляется само табличное. */
    const val SNAP = 4

    /** Предел угла: ±10 оборотов. */
    const val LIMIT = 3600

    /** Угол из таблицы — кратный 30° или 45°. */
    fun isTable(d: Int) = d % 30 == 0 || d % 45 == 0

    /**
     * Ведёт угол за пальцем: берёт кратчайший поворот от предыдущего значения,
     * ограничивает пределом и притягивает к ближайшему табличному углу в пределах SNAP.
     */
    fun follow(previous: Int, raw: Double): Int {
        // The difference is taken mod 360 and moved into (-180, 180], so the angle turns the short
        // way; e.g. previous 350 and raw 10 give d = -340 → 20, so next is 370, not 10.
        var d = (raw - previous) % 360
        if (d > 180) d -= 360
        if (d <= -180) d += 360
        val next = (previous + d).roundToInt().coerceIn(-LIMIT, LIMIT)
        // Every table angle within ±SNAP of next is a candidate and the nearest wins, e.g. 47
        // becomes 45; with no candidate, next is kept.
        return ((next - SNAP)..(next + SNAP)).filter(::isTable).minByOrNull { abs(it - next) } ?: next
    }

    /** Читает угол: «90», «-240», «60°», «π/4», «3π/2» и подобное. Если угол не целый в градусах или вне предела — null. */
    fun parse(input: String): Int? {
        // Spaces are dropped, the Unicode minus and "pi" are normalised and a trailing degree sign
        // is removed, so "- 3 pi / 2" becomes "-3π/2".
        val s = input.trim().replace(" ", "").replace('−', '-').replace("pi", "π").removeSuffix("°")
        if (s.isEmpty()) return null

        // A missing numerator or denominator counts as 1, so "π" is 180 and "-π/4" is -45; "3π/2"
        // gives 540/2 = 270, while "π/7" is rejected.
        val deg: Long = Regex("""^(-?)(\d*)π(?:/(\d+))?$""").matchEntire(s)?.let { m ->
            val num = m.groupValues[2].ifEmpty { "1" }.toLongOrNull() ?: return null
            val den = m.groupValues[3].ifEmpty { "1" }.toLongOrNull()?.takeIf { it > 0 } ?: return null
            if ((180 * num) % den != 0L) return null          // не целое число градусов — не наш угол
            val sign = if (m.groupValues[1] == "-") -1 else 1
            sign * (180 * num / den)
        } ?: run {
            // Otherwise the text is read as a plain number with a comma allowed as the decimal
            // mark; it must be within 1e-9 of an integer, so "60,0" passes and "60,5" gives null.
            val d = s.replace(',', '.').toDoubleOrNull() ?: return null
            if (d.isNaN() || abs(d - d.roundToLong()) > 1e-9) return null
            d.roundToLong()
        }

        // Unlike follow, which clamps, parse rejects angles beyond ±LIMIT.
        val bounded = if (abs(deg) > LIMIT.toLong()) return null else deg
        return bounded.toInt()
    }

    fun read(degrees: Int, radians: Boolean): TrigReading {
        val values = TrigFunction.entries.map { value(it, degrees) }

        // floorDiv rounds toward minus infinity, so base always lands in 0..359; e.g. -240 gives
        // turns = -1 and base = 120.
        val turns = degrees.floorDiv(360)                 // период тригонометрических функций — полные обороты
        val base = degrees - 360 * turns                  // берём остаток угла внутри одного оборота
        // q is the quarter 1..4 of base, or null when base lies on an axis (0, 90, 180 or 270).
        val q: Int? = if (base % 90 == 0) null else base / 90 + 1

        val reductions = mutableListOf<Reduction>()
        val notes = mutableListOf<String>()

        if (turns != 0) notes += "Сначала убираем полные обороты: ${angle(degrees, radians)} = " +
            "${angle(360 * turns, radians)} + ${angle(base, radians)}, а период синуса и косинуса — ${angle(360, radians)}."

        if (q != null && q > 1) {
            // Приводим к острому углу относительно ближайшей горизонтальной оси.
            val (axis, ref, plus) = when (q) {
                2 -> Triple(180, 180 - base, false)
                3 -> Triple(180, base - 180, true)
                else -> Triple(360, 360 - base, false)
            }
            notes += "${angle(base, radians)} — ${roman(q)} четверть: там ${signs(q)}. Ось ${angle(axis, radians)} " +
                "горизонтальная — функция остаётся той же, знак — как у исходной функции в этой четверти."

            for (f in TrigFunction.entries) {
                val v = value(f, degrees)
                if (!v.defined) continue
                // A chain runs from the original angle, through base only when turns were removed,
                // then the axis form, then the signed function of the reference angle; exact
                // values are appended with "=", while approximate ones keep their own "≈".
                val steps = buildList {
                    add(apply(f, degrees, radians))
                    if (turns != 0) add(apply(f, base, radians))
                    add("${f.title}(${angle(axis, radians)} ${if (plus) "+" else "−"} ${angle(ref, radians)})")
                    add((if (sign(f, q) < 0) "−" else "") + apply(f, ref, radians))
                }
                reductions += Reduction(f, steps.joinToString(" = ") +
                    " " + if (v.exact) "= ${v.text}" else v.text)
            }
        } else if (turns != 0) {
            for (f in TrigFunction.entries) {
                val v = value(f, degrees)
                if (v.defined) reductions += Reduction(f, "${apply(f, degrees, radians)} = " +
                    "${apply(f, base, radians)} " + (if (v.exact) "= ${v.text}" else v.text))
            }
        }

        // On an axis base is a multiple of 90, so base / 15 is a multiple of 6 steps and the
        // coordinates come from the exact tables.
        if (q == null) {
            val steps = base / 15
            val x = cosTable(steps).let { it.text(true) }
            val y = sinTable(steps).let { it.text(true) }
            notes += "Точка на оси: её координаты ($x; $y) — это cos и sin угла."
        } else if (q == 1 && turns == 0) {
            notes += "Угол первой четверти: все функции положительны, приводить нечего."
        }

        val other = if (radians) "${angle(degrees, true)} = ${angle(degrees, false)}"
                    else "${angle(degrees, false)} = ${angle(degrees, true)}"

        return TrigReading(degrees, other, q, values, reductions, notes.joinToString(" "))
    }

    private fun roman(q: Int) = listOf("I", "II", "III", "IV")[q - 1]

    private fun signs(q: Int) = when (q) {
        1 -> "все функции положительны"
        2 -> "sin > 0, а cos, tg и ctg < 0"
        3 -> "tg и ctg > 0, а sin и cos < 0"
        else -> "cos > 0, а sin, tg и ctg < 0"
    }

    /**
     * Sign of f in quarter q, placed before the reference-angle value so the chain keeps the
     * original value.
     */
    private fun sign(f: TrigFunction, q: Int): Int = when (f) {
        TrigFunction.SIN -> if (q <= 2) 1 else -1
        TrigFunction.COS -> if (q == 1 || q == 4) 1 else -1
        TrigFunction.TG, TrigFunction.CTG -> if (q == 1 || q == 3) 1 else -1
    }

    /** Без скобок — неотрицательный угол в градусах или короткая запись в радианах; иначе угол в скобках. */
    private fun apply(f: TrigFunction, d: Int, radians: Boolean): String {
        val a = angle(d, radians)
        // In radians only a short form without a fraction, such as "π", stays without brackets;
        // "2π/3" or any negative angle gets them.
        val bare = if (radians) d >= 0 && "/" !in a && a.length <= 2 else d >= 0
        return if (bare) "${f.title} $a" else "${f.title}($a)"
    }

    /** «120°» / «2π/3». */
    fun angle(d: Int, radians: Boolean): String =
        if (radians) Exact.piTimes(Fraction.of(d.toLong(), 180L)).let { it.text(true) }
        else (if (d < 0) "−${-d}" else "$d") + "°"

    fun value(f: TrigFunction, d: Int): TrigValue {
        // tg не определён там, где cos = 0, ctg — там, где sin = 0
        val defined = when (f) {
            // mod never returns a negative, so negative angles such as -90 are caught as well.
            TrigFunction.TG -> d.mod(180) != 90
            TrigFunction.CTG -> d.mod(180) != 0
            else -> true
        }
        if (!defined) return TrigValue(f, "не существует", exact = true, defined = false)

        // Multiples of 15° come from the exact tables by step count; the undefined tg and ctg
        // angles have already returned above.
        if (d % 15 == 0) {
            val steps = d / 15
            val e = when (f) {
                TrigFunction.SIN -> sinTable(steps)
                TrigFunction.COS -> cosTable(steps)
                TrigFunction.TG -> tgTable(steps)!!
                TrigFunction.CTG -> tgTable(6 - steps)!!     // ctg(a) = tg(90° − a)
            }
            return TrigValue(f, table(e), exact = true, defined = true)
        }

        // All other angles are computed in floating point and shown to four decimals.
        val r = d * PI / 180
        val x = when (f) {
            TrigFunction.SIN -> sin(r)
            TrigFunction.COS -> cos(r)
            TrigFunction.TG -> tan(r)
            TrigFunction.CTG -> 1 / tan(r)
        }
        return TrigValue(f, "≈ ${decimal(x)}", exact = false, defined = true)
    }

    /** Значение как в таблице: 2 − √3, (1 + √3)/2, √3/3. Общий знаменатель всех слагаемых выносим за скобку. */
    private fun table(e: Exact): String {
        // With exactly two terms and a non-negative integer term under ExactBasis(1, 0), that
        // integer is written first and the rest follows with its own sign, giving forms like 2 −
        // √3.
        val r = e.terms[ExactBasis(1, 0)]
        if (e.terms.size == 2 && r != null && r.den == 1L && !r.negative) {
            val s = (e - Exact.of(r)).text(true)
            return if (s.startsWith("−")) "${r.text()} − ${s.drop(1)}" else "${r.text()} + $s"
        }
        // Otherwise a denominator shared by all terms is taken outside brackets, multiplying by it
        // to clear it, as in (1 + √3)/2.
        val dens = e.terms.values.map { it.den }.distinct()
        return if (e.terms.size >= 2 && dens.size == 1 && dens.single() != 1L) {
            val d = dens.single()
            "(${(e * Fraction.of(d)).text(true)})/$d"
        } else e.text(true)
    }

    internal fun decimal(x: Double): String {
        // The magnitude becomes a whole count of ten-thousandths; e.g. 0.34202 gives 3420, printed
        // "0,342" after trailing zeros are trimmed.
        val v = (abs(x) * 10_000).roundToLong()
        val whole = v / 10_000
        val frac = (v % 10_000).toString().padStart(4, '0').trimEnd('0')
        // The minus is dropped when the value rounds to zero, so -0.00001 prints as "0".
        val sign = if (x < 0 && v != 0L) "−" else ""
        return sign + whole + if (frac.isEmpty()) "" else ",$frac"
    }
}
