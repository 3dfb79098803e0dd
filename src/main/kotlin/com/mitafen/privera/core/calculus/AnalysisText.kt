package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToLong

/** `"a, b и c"`. */
internal fun list(items: List<String>): String = when (items.size) {
    // Empty list gives an empty string; one item is returned alone, without «и».
    0, 1 -> items.joinToString("")
    else -> "${items.dropLast(1).joinToString(", ")} и ${items.last()}"
}

/** Запись `x <rel> v` для значения. */
internal fun xIs(x: RealValue): String = "x ${x.relation()} ${x.text()}"

/**
 * Конец интервала как он записан в ответе: точное значение — как есть,
 * приблизительное — с «≈».
 */
internal fun end(x: RealValue): String = if (x.isExact()) x.text() else "≈${x.text()}"

/** Интервал `(a; b)` с точностью границ: true — открытый, false — замкнутый. */
internal fun interval(
    from: RealValue?,
    to: RealValue?,
    fromOpen: Boolean = false,
    toOpen: Boolean = false,
): String = buildString {
    // A missing end means infinity and always takes an open bracket, whatever fromOpen or toOpen
    // say.
    append(if (from == null) "(−∞" else (if (fromOpen) "(" else "[") + end(from))
    append("; ")
    append(if (to == null) "+∞)" else end(to) + (if (toOpen) ")" else "]"))
}

/** Исключённые точки: `"x ≠ a и x ≠ b"`. */
internal fun notEqual(xs: List<RealValue>): String =
    list(xs.map { "x ≠ ${end(it)}" })

/** Область определения D(f): `"(−∞; a) ∪ (a; b) ∪ (b; +∞)"`. */
internal fun domainText(excluded: List<RealValue>): String =
    (listOf<RealValue?>(null) + excluded + listOf(null)).zipWithNext { l, r ->
        "(${l?.let { end(it) } ?: "−∞"}; ${r?.let { end(it) } ?: "+∞"})"
    }.joinToString(" ∪ ")

/** Склейка интервалов: `"(a; b), на (c; d) и на (e; +∞)"`. */
internal fun on(intervals: List<String>): String =
    if (intervals.size == 1) intervals[0]
    else intervals.dropLast(1).joinToString(", на ") + " и на ${intervals.last()}"

/** Первая буква заглавной: `"возрастает"` → `"Возрастает"`. */
internal fun String.capitalized(): String =
    replaceFirstChar { it.uppercase() }

/**
 * Пробная точка интервала (a; b): предпочтительно целое, ближайшее к
 * середине (при равенстве — меньшее по модулю), иначе точная полусумма
 * рациональных концов или десятичная дробь до [digits] знаков.
 * При бесконечном конце берётся целое на 1 дальше конечного конца.
 */
internal fun testPoint(left: RealValue?, right: RealValue?, digits: Int = 6): Fraction {
    if (left == null && right == null) return Fraction.ZERO
    // The point stays strictly left of right: right 3.0 gives 2, right 2.5 also gives 2.
    if (left == null) return Fraction.of(ceil(right!!.approx).toLong() - 1)
    if (right == null) return Fraction.of(floor(left.approx).toLong() + 1)
    val l = left.approx
    val r = right.approx
    val mid = (l + r) / 2
    // These are the integers strictly inside (l; r). For (1; 4), lo = 2 and hi = 3; both are 0.5
    // from mid 2.5, and the smaller modulus picks 2.
    val lo = floor(l).toLong() + 1
    val hi = ceil(r).toLong() - 1
    // Целые внутри — берём ближайшее к середине.
    if (lo <= hi) {
        return Fraction.of((lo..hi).minWith(compareBy<Long> { abs(it - mid) }.thenBy { abs(it) }))
    }
    // Концы точно рациональны — берём их точную полусумму.
    if (left is RealValue.Rational && right is RealValue.Rational) {
        try {
            return (left.value + right.value) * Fraction.of(1, 2)
        } catch (_: ArithmeticException) {
            // Не вышло — идём десятичным путём.
        }
    }
    // Иначе — десятичная дробь с запасом точности, проверяем попадание.
    var den = 10L
    // Tries denominators 10, 100, … up to 10^digits; each candidate must lie strictly inside by
    // Double comparison.
    repeat(digits) {
        val cand = Fraction.of((mid * den).roundToLong(), den)
        if (cand.toDouble() > l && cand.toDouble() < r) return cand
        den *= 10
    }
    // Reached only when no candidate up to digits decimal places fits between the ends.
    throw ArithmeticException("корни слишком близки")
}
