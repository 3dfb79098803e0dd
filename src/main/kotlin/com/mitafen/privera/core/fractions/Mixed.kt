package com.mitafen.privera.core.fractions

import com.mitafen.privera.core.quadratic.Fraction

/** Смешанная дробь: целая часть + [num]/[den]. */
data class Mixed(val whole: Long, val num: Long, val den: Long) {
    /**
     * A zero numerator counts as no fraction, so 2 and 0/7 is treated and printed as plain 2.
     */
    val hasFraction: Boolean get() = den > 0 && num > 0
    val isMixed: Boolean get() = whole > 0 && hasFraction

    /** Полная величина как точная дробь. */
    val value: Fraction get() = if (den > 0) Fraction.of(whole * den + num, den) else Fraction.of(whole)

    /** Только дробная часть (0 если нет). */
    val fraction: Fraction get() = if (hasFraction) Fraction.of(num, den) else Fraction.ZERO

    /** Токены для вывода числа. */
    fun toks(): List<Tok> = when {
        isMixed -> listOf(Tok.Mix(whole.toString(), num.toString(), den.toString()))
        hasFraction -> listOf(Tok.Frac(num.toString(), den.toString()))
        den > 0 && num == 0L && whole == 0L -> listOf(Tok.Txt("0"))
        else -> listOf(Tok.Txt(whole.toString()))
    }

    companion object {
        /**
         * Inputs are capped so whole * den + num stays small: at most 9999 * 9999 + 9999 = 99 990
         * 000, far inside Long.
         */
        const val MAX = 9999L

        /**
         * Парсит три строки в [Mixed]. [which] — «первое число»/«второе» для сообщений об ошибках.
         * Пустое поле трактуется как 0, но хотя бы одно должно быть заполнено;
         * числитель и знаменатель задаются только вместе.
         */
        fun parse(whole: String, num: String, den: String, which: String): Mixed {
            val w = parseNum(whole, "Целая часть")
            val n = parseNum(num, "Числитель")
            val d = parseNum(den, "Знаменатель")
            if (w == null && n == null && d == null) {
                throw FracError("Впишите $which число")
            }
            if (n != null && d == null) {
                throw FracError("У дроби нет знаменателя — впишите его под чертой")
            }
            if (d != null && n == null) {
                throw FracError("У дроби нет числителя — впишите его над чертой")
            }
            // By this point d is present only together with n.
            if (d == 0L) {
                throw FracError("Знаменатель не может быть нулём: на ноль не делят")
            }
            // A den of 0 marks the absence of a fraction. value then uses whole alone.
            return Mixed(w ?: 0L, n ?: 0L, d ?: 0L)
        }

        private fun parseNum(s: String, what: String): Long? {
            val t = s.trim()
            if (t.isEmpty()) return null
            val v = t.toLongOrNull()
            // The digit check rejects signs that toLongOrNull accepts, such as "+5" or "-0".
            if (v == null || v < 0 || t.any { !it.isDigit() }) {
                throw FracError("$what — натуральное число или ноль, без запятой")
            }
            if (v > MAX) {
                throw FracError("$what — не больше $MAX")
            }
            return v
        }
    }
}
