package com.mitafen.privera.core.units

import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/** One result laid out as lines, with their captions and the answer. */
data class UnitsLayout(
    val lines: List<FormulaLine>,
    val captions: List<String>,
    val answer: List<Piece>
)
