package com.mitafen.privera.core.fractions

/**
 * Token types.
 *
 * `Txt`  — плоский текст.
 * `Frac` — простая дробь `num/den`.
 * `Mix`  — смешанное число `whole num/den`.
 */
sealed interface Tok {
    data class Txt(val text: String) : Tok
    /**
     * Numerator and denominator stay strings, so nothing here rejects a zero denominator.
     */
    data class Frac(val num: String, val den: String) : Tok
    data class Mix(val whole: String, val num: String, val den: String) : Tok
}
