package com.mitafen.privera.core.credit

import com.mitafen.privera.core.quadratic.Fraction
import com.mitafen.privera.core.quadratic.mulExact
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Точное, если дробь помещается в [Fraction], иначе – приближение [Double].
 * При переполнении точной арифметики число переходит на приближение.
 */
class Num private constructor(val exact: Fraction?, val approx: Double) {

    operator fun plus(o: Num) = combine(o, Fraction::plus) { a, b -> a + b }
    operator fun minus(o: Num) = combine(o, Fraction::minus) { a, b -> a - b }
    operator fun times(o: Num) = combine(o, Fraction::times) { a, b -> a * b }
    operator fun div(o: Num) = combine(o, Fraction::div) { a, b -> a / b }

    /** Целая степень [n]; при n ≤ 0 – единица. */
    fun pow(n: Int): Num {
        var r = ONE
        repeat(n) { r *= this }
        return r
    }

    private fun combine(
        o: Num,
        exactOp: (Fraction, Fraction) -> Fraction,
        approxOp: (Double, Double) -> Double,
    ): Num {
        // A result is exact only while both operands are exact. Once a value falls back to Double,
        // it never returns to a fraction.
        val r = if (exact != null && o.exact != null) {
            try {
                exactOp(exact, o.exact)
            } catch (_: ArithmeticException) { null }  // переполнение → приближение
        } else null
        return Num(r, r?.toDouble() ?: approxOp(approx, o.approx))
    }

    /** <0 если меньше, 0 если (почти) равно, >0 если больше. */
    fun compare(o: Num): Int =
        if (exact != null && o.exact != null) exact.compareTo(o.exact)
        else (approx - o.approx).let { if (abs(it) < EPS) 0 else if (it < 0) -1 else 1 }

    /**
     * This uses the tolerant compare, so an approximation just below zero is not negative.
     */
    val negative: Boolean get() = compare(ZERO) < 0
    fun isZero()     = compare(ZERO) == 0

    /**
     * Точный десятичный вид: только для дроби, знаменатель которой вида 2^a·5^b,
     * и не больше [digits] знаков после запятой. Иначе null.
     */
    fun exactText(digits: Int = 2): String? {
        val f = exact ?: return null
        var d = f.den; var pow2 = 0; var pow5 = 0
        while (d % 2 == 0L) { d /= 2; pow2++ }
        while (d % 5 == 0L) { d /= 5; pow5++ }
        if (d != 1L) return null
        // Denominator 8 gives pow2 = 3, so 3/8 needs three places. With digits ≥ 3: scale 1000,
        // 1000/8 = 125, text "0,375".
        val dec = maxOf(pow2, pow5)
        if (dec > digits) return null
        return try {
            var scale = 1L
            // Overflow of the scale or of the product is caught below and yields null.
            repeat(dec) { scale = mulExact(scale, 10L) }
            format(mulExact(f.num, scale / f.den), dec) // f.num·10^dec / den
        } catch (_: ArithmeticException) { null }
    }

    /** Округление до [digits] знаков, с отсечением лишних нулей («575,00 → 575»). */
    fun rounded(digits: Int = 2): String =
        exactText(digits) ?: roundedText(approx, digits)

    /** Точный десятичный вид либо пометка приближения. */
    fun text(digits: Int = 2): String =
        exactText(digits) ?: "\u2248 ${rounded(digits)}"

    /** Да, если [text] будет точным числом, а не «≈ …». */
    val isExactText: Boolean get() = exactText() != null

    companion object {
        val ZERO = of(0L)
        val ONE = of(1L)

        fun of(n: Long): Num = Num(Fraction.of(n), n.toDouble())
        fun of(n: Int): Num = of(n.toLong())
        fun of(f: Fraction): Num = Num(f, f.toDouble())

        /**
         * Approximate values closer than 0.005 compare as equal, so a Double residue like 1e-9
         * counts as zero.
         */
        private const val EPS = 0.005

        /** Неразрывный пробел между разрядными группами: «10\u00a0600,00». */
        const val NBSP = '\u00a0'

        /** Округляет до [digits] знаков и отбрасывает нули в конце дробной части. */
        private fun roundedText(value: Double, digits: Int): String {
            var k = 1L
            repeat(digits) { k *= 10 }
            // 574.999 with two digits gives 57500, and the loop then strips the zeros to 575.
            var v = (value * k).roundToLong()
            var places = digits
            while (places > 0 && v % 10 == 0L) { v /= 10; places-- }
            return format(v, places)
        }

        fun format(scaled: Long, places: Int): String {
            val neg = scaled < 0
            // Padding keeps a leading zero: format(5, 2) gives "0,05", and format(1060000, 2)
            // gives "10 600,00" with a grouping space.
            val s = abs(scaled).toString().padStart(places + 1, '0')
            val intPart = s.dropLast(places)
            val fracPart = s.takeLast(places)
            // разрядные группы – только от 5 знаков
            val grouped = if (intPart.length < 5) intPart
                else intPart.reversed().chunked(3).joinToString(NBSP.toString()).reversed()
            val numStr = if (places == 0) grouped else "$grouped,$fracPart"
            return if (neg) "\u2212$numStr" else numStr  // знак минуса U+2212
        }
    }
}
