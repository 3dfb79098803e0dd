package com.mitafen.privera.core.fractions

import com.mitafen.privera.core.quadratic.Fraction

/**
 * Обыкновенная дробь n/d.
 */
data class Q(val n: Long, val d: Long) {

    /** Значение дроби. */
    val value: Fraction get() = Fraction.of(n, d)

    /** Дробь одним токеном для вывода. */
    fun toks(): List<Tok> = listOf(Tok.Frac(n.toString(), d.toString()))
}
