package com.mitafen.privera.core.quadratic

import com.mitafen.privera.core.graph.GraphSketch
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/** A laid-out solution: formula lines, their captions, the answer and an optional graph. */
data class QuadraticLayout(
    val lines: List<FormulaLine>,
    val captions: List<String>,
    val answer: List<Piece>,
    /** The graph, if one is drawn. */
    val graph: GraphSketch? = null,
)
