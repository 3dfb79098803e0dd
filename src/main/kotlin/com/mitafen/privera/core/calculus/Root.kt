package com.mitafen.privera.core.calculus

/**
 * Вещественный корень с кратностью.
 */
data class Root(
    val value: RealValue,
    val multiplicity: Int,
)
