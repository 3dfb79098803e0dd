/*
 * Converts a typed value from one unit of a Quantity to another and returns either a
 * UnitsResult.Problem message or a step-by-step layout of captions, formula lines and a final
 * answer. convert validates the units and the text, sends radians written with π to radiansWithPi,
 * parses everything else as a Double and then dispatches by kind to factor, temperature, degrees
 * or radians. Each of those builds a fresh Steps collector, adds captions with their formula rows,
 * and finishes with done. Every displayed number goes through number(), whose exactness flag
 * decides whether a line uses "=" or "≈".
 */
package com.mitafen.privera.core.units

import com.mitafen.privera.core.calculus.markup
import com.mitafen.privera.core.steps.FormulaLine
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Конвертер величин с пояснением по шагам. Обычные величины переводятся через
 * единицу СИ; температура — по формуле T = t + 273; угол — через 180° = π рад,
 * а радианы, записанные через π, остаются дробью от π.
 */
object UnitConverter {

    const val MAX_LENGTH = 24

    fun convert(quantity: Quantity, value: String, from: String, to: String): UnitsResult {
        val a = quantity.unit(from) ?: return UnitsResult.Problem("Выберите единицы")
        val b = quantity.unit(to) ?: return UnitsResult.Problem("Выберите единицы")
        // Both replace calls remove space characters, so digits typed in separated groups parse as
        // one number.
        val trimmed = value.trim().replace(" ", "").replace(" ", "")
        if (trimmed.isEmpty()) return UnitsResult.Problem("Введите число")
        // The empty-input check runs first, so an empty value with identical units reports the
        // missing number.
        if (a == b) return UnitsResult.Problem("Единицы совпадают — выберите другую")
        // Угол через π: остаётся дробью, а не приближением.
        if (quantity.kind == Quantity.Kind.ANGLE && a.symbol == "рад") {
            // pi returns null for ordinary decimals, which then fall through to numeric parsing
            // below.
            pi(trimmed)?.let { return radiansWithPi(it.first, it.second) }
        }
        val x = trimmed.replace(',', '.').replace('\u2212', '-').toDoubleOrNull()
            ?: return UnitsResult.Problem(
                if (quantity.kind == Quantity.Kind.ANGLE && a.symbol == "рад")
                    "Не число: $value. Радианы можно писать и через π: π/6, 2π/3"
                else "Не число: $value",
            )
        // Rejects NaN, infinities and magnitudes of 1e15 or more before any formatting happens.
        if (!x.isFinite() || abs(x) >= 1e15)
            return UnitsResult.Problem("Слишком большое число")
        return when (quantity.kind) {
            Quantity.Kind.TEMPERATURE -> temperature(x, a)
            // Degrees also receive the trimmed text, so degrees() can rebuild an exact fraction
            // from the typed digits instead of the rounded Double.
            Quantity.Kind.ANGLE ->
                if (a.symbol == "°") degrees(x, trimmed) else radians(x)
            Quantity.Kind.FACTOR -> factor(quantity, x, a, b)
        }
    }

    /**
     * Collects captions and formula rows for one conversion; each row is tagged with the caption
     * it follows.
     */
    private class Steps {
        val captions = mutableListOf<String>()
        val lines = mutableListOf<FormulaLine>()
        fun step(caption: String, vararg rows: String) {
            captions += caption
            // captions.size is the 1-based index of the caption just added, so the caption must be
            // appended before its rows.
            rows.forEach { lines += FormulaLine(markup(it), captions.size) }
        }
        fun done(answer: String) = UnitsResult.Done(UnitsLayout(lines, captions, markup(answer)))
    }

    /** Число с единицей; градусы пишутся впритык. */
    private fun with(number: String, unit: String): String =
        if (unit == "°") "$number°" else "$number $unit"

    /** Перевод через СИ. */
    private fun factor(
        quantity: Quantity, x: Double, a: MeasureUnit, b: MeasureUnit,
    ): UnitsResult {
        val steps = Steps()
        val si = quantity.siUnit
        // Starts as true if either unit is marked approximate, and is only ever OR-ed with later
        // inexact results, so it never turns back to false.
        var approximate = a.approximate || b.approximate
        val inSi = x * a.toSi
        var current = with(number(x).first, a.symbol)
        // When the source already is the SI unit, the step into SI is skipped.
        if (a != si) {
            val (y, exact) = number(inSi)
            approximate = approximate || !exact
            val eq = if (approximate) "≈" else "="
            when (a) {
                Units.KMH -> steps.step(
                    a.caption + " Поэтому скорость в км/ч делят на 3,6.",
                    a.definition!!,
                    "$current = ${number(x).first} : 3,6 м/с $eq ${with(y, si.symbol)}",
                )
                else -> steps.step(
                    "Сначала — в единицы СИ, ${si.symbol}. ${a.caption}",
                    a.definition!!,
                    "$current = ${number(x).first}${times(a.factor)} ${si.symbol} $eq ${with(y, si.symbol)}",
                )
            }
            current = with(y, si.symbol)
        }
        val result = inSi / b.toSi
        // When the target is the SI unit, no step out of SI is added and only the final answer
        // line remains.
        if (b != si) {
            val (y, exact) = number(result)
            approximate = approximate || !exact
            val eq = if (approximate) "≈" else "="
            val siNumber = number(inSi).first
            when {
                b == Units.KMH -> steps.step(
                    "Из м/с в км/ч — обратно: 1 м/с = 3,6 км/ч, умножаем на 3,6.",
                    "1 м/с = 3,6 км/ч",
                    "${with(siNumber, si.symbol)} = $siNumber · 3,6 км/ч $eq ${with(y, b.symbol)}",
                )
                // Units with a power of ten are shown as multiplying by 10 raised to the negated
                // power, formatted by Units.exponent.
                b.power != null -> {
                    val back = Units.exponent(-b.power)
                    steps.step(
                        "Теперь из СИ — в ${b.symbol}. ${b.caption} Значит, в 1 ${si.symbol} —" +
                            " 10^{$back} ${b.symbol}: умножаем.",
                        b.definition!!,
                        "1 ${si.symbol} = 10^{$back} ${b.symbol}",
                        "${with(siNumber, si.symbol)} = $siNumber${times("10^{$back}")} ${b.symbol} " +
                            "$eq ${with(y, b.symbol)}",
                    )
                }
                else -> steps.step(
                    "Теперь из СИ — в ${b.symbol}. ${b.caption} Поэтому делим на ${b.factor}.",
                    b.definition!!,
                    "${with(siNumber, si.symbol)} = $siNumber : ${b.factor} ${b.symbol} $eq ${with(y, b.symbol)}",
                )
            }
        }
        val (answer, exact) = number(result)
        // The answer uses "≈" if any step was approximate or the final number had to be rounded.
        val eq = if (approximate || !exact) "≈" else "="
        return steps.done("${with(number(x).first, a.symbol)} $eq ${with(answer, b.symbol)}")
    }

    /**
     * Drops a multiplier of "1" or "10^{0}", so the line shows no "· 1" factor.
     */
    private fun times(factor: String): String =
        if (factor == "1" || factor == "10^{0}") "" else " · $factor"

    private fun temperature(x: Double, a: MeasureUnit): UnitsResult {
        val steps = Steps()
        // Only "°C" takes the Celsius branch; every other unit of this quantity is treated as
        // kelvin.
        return if (a.symbol == "°C") {
            val t = x + 273
            // The shift is exactly 273, matching the caption; for example, −300 °C gives t = −27
            // and is rejected.
            if (t < 0) return UnitsResult.Problem("Ниже абсолютного нуля, −273 °C, температуры не бывает")
            steps.step(
                "Абсолютная температура на 273 больше температуры по шкале Цельсия: T = t + 273.",
                "T = t + 273 = ${number(x).first} + 273 = ${number(t).first} К",
            )
            steps.done("${number(x).first} °C = ${number(t).first} К")
        } else {
            // 0 K is still accepted and gives −273 °C.
            if (x < 0) return UnitsResult.Problem("Абсолютная температура не бывает отрицательной")
            steps.step(
                "Температура по шкале Цельсия на 273 меньше абсолютной: t = T − 273.",
                "t = T − 273 = ${number(x).first} − 273 = ${number(x - 273).first} °C",
            )
            steps.done("${number(x).first} К = ${number(x - 273).first} °C")
        }
    }

    // ---- Углы ------------------------------------------------------------------------------

    private const val TO_RADIANS =
        "Развёрнутый угол — 180°, или π радиан: 1° = π/180 рад. Градусы умножаем на π/180."

    private const val TO_DEGREES =
        "π радиан — это 180°: 1 рад = 180°/π ≈ 57,3°. Радианы умножаем на 180°/π."

    private fun degrees(x: Double, text: String): UnitsResult {
        val steps = Steps()
        val (rad, exact) = number(x * PI / 180)
        // The typed degrees become an exact fraction of π. 45 gives 45/180, which reduces to 1/4,
        // so π/4. 22,5 gives 225/1800, which reduces to 1/8.
        val fraction = decimal(text)?.let { reduce(it.first, it.second * 180) }
        // The π form is used only for small fractions. 1° (π/180) qualifies, but 0,1° (π/1800)
        // falls back to the decimal approximation.
        return if (fraction != null && fraction.second <= 360 && abs(fraction.first) <= 100) {
            // 45° = (π/180)·45 = π/4: целые градусы и красивые доли дают πную форму.
            val piForm = piText(fraction.first, fraction.second)
            steps.step(
                TO_RADIANS,
                "180° = π рад",
                "${number(x).first}° = ${number(x).first} · π/180 рад ="
                    + " $piForm рад" + if (fraction.first == 0L) ""
                else " ${if (exact) "=" else "≈"} $rad рад",
            )
            steps.done("${number(x).first}° = $piForm рад" + if (fraction.first == 0L) ""
            else " ${if (exact) "=" else "≈"} $rad рад")
        } else {
            steps.step(
                TO_RADIANS,
                "180° = π рад",
                "${number(x).first}° = ${number(x).first} · π/180 рад ≈ $rad рад",
            )
            steps.done("${number(x).first}° ≈ $rad рад")
        }
    }

    private fun radiansWithPi(p: Long, q: Long): UnitsResult {
        val steps = Steps()
        val piForm = piText(p, q)
        // Degrees are computed from the exact fraction, so π/6 gives 30 with "=", while 1/7 of π
        // gives a rounded value with "≈".
        val (deg, exact) = number(p * 180.0 / q)
        val eq = if (exact) "=" else "≈"
        steps.step(
            TO_DEGREES,
            "π рад = 180°",
            "$piForm рад = $piForm · 180°/π $eq $deg°",
        )
        return steps.done("$piForm рад $eq $deg°")
    }

    private fun radians(x: Double): UnitsResult {
        val steps = Steps()
        // A plain radian value rarely converts exactly; 1 rad gives 57.29577951…, which number()
        // rounds to 57,3 with "≈".
        val (deg, exact) = number(x * 180 / PI)
        val eq = if (exact) "=" else "≈"
        steps.step(
            TO_DEGREES,
            "π рад = 180°",
            "${number(x).first} рад = ${number(x).first} · 180°/π $eq $deg°",
        )
        return steps.done("${number(x).first} рад $eq $deg°")
    }

    /** Значение вида p/q от π как текст: 3π/2, π/6, −π/4, π. */
    internal fun piText(p: Long, q: Long): String {
        if (p == 0L) return "0"
        val sign = if (p < 0) "−" else ""
        val n = abs(p)
        val head = if (n == 1L) "π" else "${n}π"
        // The denominator is omitted when q is 1: (−3, 2) gives "−3π/2" and (1, 1) gives "π".
        return sign + if (q == 1L) head else "$head/$q"
    }

    /** «π/6», «2π/3», «π»: радианы через π как несократимая дробь p/q. */
    private fun pi(text: String): Pair<Long, Long>? {
        // Accepts "pi" or π, an optional sign (plus, hyphen or U+2212), an optional multiplier
        // with an optional * or ·, and an optional /q; for example, "2·π/3".
        val match = Regex("^([+\\-−]?)(\\d*)[*·]?π(?:/(\\d+))?$").matchEntire(text.replace("pi", "π"))
            ?: return null
        val sign = if (match.groupValues[1].isEmpty() || match.groupValues[1] == "+") 1 else -1
        // An empty multiplier means 1. The range check rejects "0π", which returns null and then
        // fails numeric parsing in convert.
        val k = match.groupValues[2].ifEmpty { "1" }.toLongOrNull()?.takeIf { it in 1..10000 }
            ?: return null
        val q = match.groupValues[3].ifEmpty { "1" }.toLongOrNull()?.takeIf { it in 1..10000 }
            ?: return null
        // Reduction normalises the result: "4π/6" becomes (2, 3) and is shown as 2π/3.
        return reduce(sign * k, q)
    }

    /** Десятичная дробь как обыкновенная: точно, без округлений. */
    private fun decimal(text: String): Pair<Long, Long>? {
        // Up to six fractional digits keep the denominator at most 10^6.
        val match = Regex("^([+\\-−]?)(\\d+)(?:[.,](\\d{1,6}))?$").matchEntire(text) ?: return null
        val frac = match.groupValues[3]
        // Limiting the integer part to nine digits keeps the concatenated numerator (at most 15
        // digits) within Long.
        if (match.groupValues[2].length > 9) return null
        var den = 1L
        repeat(frac.length) { den *= 10 }
        // The digits are joined without the separator, so "22,5" gives 225 over 10.
        val num = (match.groupValues[2] + frac).toLong() *
            (if (match.groupValues[1].isEmpty() || match.groupValues[1] == "+") 1 else -1)
        return num to den
    }

    private fun reduce(p: Long, q: Long): Pair<Long, Long> {
        // g is zero only when both arguments are zero, and the fallback avoids dividing by zero. q
        // stays positive, so the sign stays on p.
        val g = gcd(abs(p), q).takeIf { it > 0 } ?: 1L
        return p / g to q / g
    }

    private fun gcd(a: Long, b: Long): Long = if (b == 0L) a else gcd(b, a % b)

    // ---- Числа -----------------------------------------------------------------------------

    /** Число для вывода и признак точности: до 9 значащих цифр — точно, иначе округляется до 4. */
    internal fun number(x: Double): Pair<String, Boolean> {
        // Zero is handled first because log10(0) is negative infinity.
        if (x == 0.0) return "0" to true
        val sign = if (x < 0) "−" else ""
        val a = abs(x)
        // Exact means the value fits in 9 significant digits at 12-digit precision. 0.1+0.2 gives
        // "300000000000", which trims to "3" and is exact. 1/3 keeps twelve 3s, so it is rounded
        // to 4 digits: 0,3333.
        var (digits, e) = significant(a, 12)
        val exact = digits.trimEnd('0').length <= 9
        if (!exact) {
            val rounded = significant(a, 4)
            digits = rounded.first
            e = rounded.second
        }
        digits = digits.trimEnd('0').ifEmpty { "0" }
        // Orders −3 through 5 are written in plain form. Others use scientific form; for example,
        // 1234567 becomes "1,234567 · 10^{6}" with the exponent formatted by Units.exponent.
        val text = if (e in -3..5) plain(digits, e)
        else "${if (digits.length == 1) digits else "${digits[0]},${digits.substring(1)}"} " +
            "· 10^{${Units.exponent(e)}}"
        return sign + text to exact
    }

    /** Значащие цифры числа и его десятичный порядок. */
    private fun significant(a: Double, sig: Int): Pair<String, Int> {
        var e = floor(log10(a)).toInt()
        // Scales the value to an integer mantissa of sig digits.
        var m = (a / 10.0.pow(e - sig + 1)).roundToLong()
        // Rounding can carry into an extra digit; with sig 4, 9.99995 gives 10000, so one digit is
        // dropped and the order goes up.
        if (m >= run { var v = 1L; repeat(sig) { v *= 10 }; v }) {
            m /= 10
            e++
        }
        // Padding to sig characters keeps the string length fixed for the caller.
        return m.toString().padStart(sig, '0') to e
    }

    private fun plain(digits: String, e: Int): String {
        val whole: String
        val frac: String
        if (e < 0) {
            whole = "0"
            // Negative orders get leading zeros: digits "5" with e = −3 give "0,005".
            frac = "0".repeat(-e - 1) + digits
        } else {
            // Non-negative orders split after e+1 digits: "1234" with e = 1 gives "12,34", and "5"
            // with e = 2 is padded to "500".
            val padded = digits.padEnd(e + 1, '0')
            whole = padded.substring(0, e + 1)
            frac = padded.substring(e + 1)
        }
        // Whole parts of up to four digits stay ungrouped. Longer ones are split into triples from
        // the right with no-break spaces, so 12345 becomes "12 345".
        val grouped = if (whole.length <= 4) whole else
            whole.reversed().chunked(3).joinToString("\u00A0").reversed()
        return if (frac.isEmpty()) grouped else "$grouped,$frac"
    }
}
