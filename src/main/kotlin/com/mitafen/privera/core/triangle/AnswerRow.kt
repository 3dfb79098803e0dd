package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.steps.Piece

/** One row of the answer block: the `name` and `value` as pieces, and whether the value was given. */
data class AnswerRow(val name: List<Piece>, val value: List<Piece>, val given: Boolean)
