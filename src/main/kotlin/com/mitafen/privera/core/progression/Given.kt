package com.mitafen.privera.core.progression

import com.mitafen.privera.core.quadratic.Fraction

/** Набор внесённых (дано) величин; остальные — запросы. */
class Given(
    val first: Fraction?,           // b₁
    val step: Fraction?,            // d / q
    val n: Long?,                   // n
    val last: Fraction?,            // an / bₙ
    val sum: Fraction?,             // Sn / S
    val index: Long?,               // номер k
    val member: Fraction?,          // aₖ / bₖ
) {
    /** Сколько величин задано; член и его номер считаются за одну. */
    val count: Int
        get() = listOf(first, step, n, last, sum, member ?: index).count { it != null }
}
