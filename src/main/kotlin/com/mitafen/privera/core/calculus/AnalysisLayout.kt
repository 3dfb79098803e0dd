/*
 * Groups the analysis blocks to draw with string captions and answer pieces.
 */
package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.steps.Piece

data class AnalysisLayout(
    val blocks: List<AnalysisBlock>,
    val captions: List<String>,
    val answer: List<Piece>,
)
