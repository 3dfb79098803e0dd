package com.mitafen.privera.core.fractions

/** The full solution sheet: a column of steps, a caption per step, and the answer tokens. */
data class FracLayout(val lines: List<FracLine>, val captions: List<String>, val answer: List<Tok>)
