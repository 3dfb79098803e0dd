package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.steps.Piece

/**
 * Holds a side, the numbers k and b, optional text, and reason pieces.
 */
class EndLine(
    val side: Side,
    val k: Double,
    val b: Double,
    val text: String?,
    val reason: List<Piece>
)
