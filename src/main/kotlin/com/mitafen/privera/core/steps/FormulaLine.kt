package com.mitafen.privera.core.steps

/** A line of formula: the pieces plus the number (1-based) of its solution step. */
data class FormulaLine(val pieces: List<Piece>, val step: Int)
