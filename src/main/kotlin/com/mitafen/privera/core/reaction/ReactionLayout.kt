/*
 * Groups a list of FormulaLine values, their caption strings and the answer as a list of Piece
 * values.
 */
package com.mitafen.privera.core.reaction

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

data class ReactionLayout(
    val lines: List<FormulaLine>,
    val captions: List<String>,
    val answer: List<Piece>,
)
