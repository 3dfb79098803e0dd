package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.steps.Piece

/**
 * Член уравнения: коэффициент (число пишется, только если оно не равно
 * единице), сама частица и пометка, вычёркивается ли она.
 */
data class IonTerm(
    val count: Int,
    val particle: Particle,
    val struck: Boolean = false,
    /** Необязательный остаток. */
    val rest: Int? = null
) {
    val pieces: List<Piece>
        get() = buildList {
            // A count of one is left implicit, as usual in formulas.
            if (count != 1) add(Piece.Plain(count.toString()))
            addAll(particle.pieces)
            // The mark comes after the particle, separated by a space.
            particle.mark?.let { add(Piece.Plain(" ${it.sign}")) }
        }
}
