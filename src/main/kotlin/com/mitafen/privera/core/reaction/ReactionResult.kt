package com.mitafen.privera.core.reaction

import com.mitafen.privera.core.steps.Piece

/**
 * Результат вычисления реакции. [substances] есть в обоих случаях,
 * а [Done.layout] — только при успешном вычислении.
 */
sealed interface ReactionResult {
    /**
     * On the interface so callers read the substances without checking which variant they got.
     */
    val substances: List<List<Piece>>

    data class Done(
        override val substances: List<List<Piece>>,
        val layout: ReactionLayout,
    ) : ReactionResult

    data class Problem(
        override val substances: List<List<Piece>>,
        val message: String,
    ) : ReactionResult
}
