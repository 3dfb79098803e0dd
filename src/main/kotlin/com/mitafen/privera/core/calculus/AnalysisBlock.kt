package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.graph.GraphSketch
import com.mitafen.privera.core.steps.FormulaLine
import com.mitafen.privera.core.steps.Piece

/**
 * Renderable blocks of a function-study writeup. Pure data: each block carries
 * what is needed to draw it (formula lines, a function with sign labels, a [GraphSketch]).
 */
sealed interface AnalysisBlock {
    /** Section banner with a title. */
    data class Stage(val title: String, val step: Int) : AnalysisBlock
    /**
     * Formula lines carry no step number, unlike the other blocks.
     */
    data class Formula(val lines: List<FormulaLine>) : AnalysisBlock
    /**
     * Sign chart for function at the given points; kind defaults to MONOTONY when omitted.
     */
    data class SignLine(
        val function: List<Piece>,
        val points: List<SignPoint>,
        val signs: List<Sign?>,
        val step: Int,
        val kind: SignLineKind = SignLineKind.MONOTONY,
    ) : AnalysisBlock

    data class Graph(val sketch: GraphSketch, val step: Int) : AnalysisBlock
}
