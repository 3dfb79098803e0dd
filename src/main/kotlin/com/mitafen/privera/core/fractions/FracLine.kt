package com.mitafen.privera.core.fractions

/** One line on the sheet: a token sequence and the step it belongs to. */
data class FracLine(val toks: List<Tok>, val step: Int)
