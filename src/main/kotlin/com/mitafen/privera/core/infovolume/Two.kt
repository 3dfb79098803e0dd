/*
 * Stores a fraction as rest · 2^exp, with every factor of 2 taken out of the numerator and
 * denominator. Products and quotients then just add or subtract exponents, and text writes the
 * result in the braced power notation used by the steps.
 */
package com.mitafen.privera.core.infovolume

import com.mitafen.privera.core.quadratic.Fraction

/** Разложение дробной степенью двойки: rest · 2^exp (exp отрицательное ⇒ деление). */
data class Two(val exp: Int, val rest: Fraction) {
    operator fun times(o: Two) = Two(exp + o.exp, rest * o.rest)
    operator fun div(o: Two) = Two(exp - o.exp, rest / o.rest)

    fun value(): Fraction =
        if (exp >= 0) rest * Fraction.of(pow2(exp))
        else rest / Fraction.of(pow2(-exp))

    /** Тех-запись: 8192 → «2^{13}», 5·2^{1024} → «2^{1024} · 5». */
    fun text(): String {
        val odd = if (rest.isInteger) whole(rest.num) else "${whole(rest.num)}/${whole(rest.den)}"
        val one = rest == Fraction.ONE
        val pow = if (exp == 1) "2" else "2^{$exp}"
        return when {
            // Example: rest 1/3 with exp 4 is written 2^{4} : 3.
            exp > 0 && rest.num == 1L && !one -> "$pow : ${whole(rest.den)}"
            exp > 0 -> if (one) pow else "$pow · $odd"
            exp == 0 -> odd
            else -> "$odd : 2^{${-exp}}"
        }
    }

    companion object {
        fun of(f: Fraction): Two {
            var num = f.num; var den = f.den; var exp = 0
            // Example: 12 gives Two(2, 3) and 3/8 gives Two(-3, 3); zero stops the first loop at
            // once.
            while (num != 0L && num % 2 == 0L) { num /= 2; exp++ }
            while (den % 2 == 0L) { den /= 2; exp-- }
            return Two(exp, Fraction.of(num, den))
        }

        fun power(n: Int) = Two(n, Fraction.ONE)
    }
}
