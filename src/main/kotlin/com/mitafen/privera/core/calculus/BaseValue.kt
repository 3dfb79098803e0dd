package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.signed
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.roundToLong

/** Запись ln аргумента; аргумент с дробью — в скобках. */
fun lnText(text: String) = if ('/' in text) "ln($text)" else "ln $text"

/** [lnText] со знаком: " > 0" при a > 1, иначе " < 0". */
fun lnSign(a: Fraction, text: String) = lnText(text) + if (a > Fraction.ONE) " > 0" else " < 0"

/** Точная целая степень дроби. */
fun Fraction.pow(n: Int): Fraction {
    var acc = Fraction.ONE
    repeat(abs(n)) { acc *= this }
    // n = 0 leaves ONE. A negative n inverts the positive power.
    return if (n < 0) Fraction.ONE / acc else acc
}

/** Точное значение log_a v, если оно рационально со знаменателем ≤ 12: q = m/n. Иначе null. */
fun logExact(a: Fraction, v: Fraction): Fraction? {
    if (v == Fraction.ONE) return Fraction.ZERO          // a⁰ = 1: log_a 1 = 0 в любой базе
    if (v <= Fraction.ZERO) return null
    // This is only an estimate. The loop below accepts a value only if it is exact.
    val q = ln(v.toDouble()) / ln(a.toDouble())
    for (n in 1..12) {
        val m = (q * n).roundToLong()
        // m = 0 would need v = 1, which is handled above. |m| ≤ 60 keeps the exact powers small.
        if (m == 0L || abs(m) > 60L || abs(q * n - m) > 1e-6) continue
        // The double estimate is confirmed by exact cross-multiplication, a^m = v^n. An
        // overflowing power counts as no match. Example: a = 4, v = 8 gives q = 1.5; n = 2, m = 3
        // and 4³ = 64 = 8², so the result is 3/2.
        if (try { a.pow(m.toInt()) == v.pow(n) } catch (e: ArithmeticException) { false }) return Fraction.of(m, n.toLong())
    }
    return null
}

/** Текст терма k·log_a v. */
private fun logTermText(k: Fraction, a: Fraction, text: String, v: Fraction): String {
    val base = if (a == Fraction.of(10L)) "lg" else "log_{$text}"
    val arg = if (v.isInteger) " ${v.num}" else "(${v.short()})"   // дробный аргумент — в скобках
    val term = base + arg
    return when {
        k == Fraction.ONE -> term
        k == -Fraction.ONE -> "−$term"
        k.isInteger -> signed(k.num) + term
        else -> (if (k.negative) "−" else "") + "(${Fraction.of(abs(k.num), k.den).text()})$term"
    }
}

/** Значение c + k·log_a p(x) в точке x. Вне области p(x) ≤ 0 значение не определено. */
fun Shape.LogA.at(x: Fraction): RealValue {
    val v = p.valueAt(x)
    if (v <= Fraction.ZERO) return RealValue.Approximate(Double.NaN)  // вне области
    logExact(a, v)?.let { return RealValue.Rational(c + k * it) }
    val parts = listOfNotNull(if (!c.isZero) c.short() else null, logTermText(k, a, text, v))
    return RealValue.Closed(joinTerms(parts), c.toDouble() + k.toDouble() * ln(v.toDouble()) / ln(a.toDouble()))
}

/** Текст терма k·a^n. */
private fun powTermText(k: Fraction, text: String, n: Fraction): String {
    val base = if ('/' in text) "($text)" else text   // дробь в основании — в скобках
    val term = base + "^{" + n.text() + "}"
    return when (k) {
        Fraction.ONE -> term; -Fraction.ONE -> "−$term"
        else -> k.short() + " \u00b7 " + term
    }
}

/** Значение c + k·a^p(x) в точке x; при нецелом показателе — приближение или запись. */
fun Shape.PowA.at(x: Fraction): RealValue {
    val n = p.valueAt(x)
    val approx = c.toDouble() + k.toDouble() * Math.pow(a.toDouble(), n.toDouble())
    fun closed(): RealValue.Closed {
        val parts = listOfNotNull(if (!c.isZero) c.short() else null, powTermText(k, text, n))
        return RealValue.Closed(joinTerms(parts), approx)
    }
    if (!n.isInteger) {   // нецелый показатель: приближение, если оно конечно и меньше 10¹⁵
        return when {
            // Infinity lands here, and NaN fails both comparisons and falls to else. Both give the
            // text form.
            abs(approx) > Double.MAX_VALUE -> closed()   // вне double — только запись
            abs(approx) < 1e15 -> RealValue.Approximate(approx)
            else -> closed()
        }
    }
    val exact = try {
        // Large exponents skip exact arithmetic and give only the text form.
        if (abs(n.num) > 200L) throw ArithmeticException("показатель велик")
        val v = c + k * a.pow(n.num.toInt())
        if (abs(v.toDouble()) >= 1e15) throw ArithmeticException("за 10¹⁵")
        RealValue.Rational(v)
    } catch (e: ArithmeticException) { closed() }
    return exact
}
