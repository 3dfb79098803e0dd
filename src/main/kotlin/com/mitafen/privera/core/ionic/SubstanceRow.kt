package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.steps.Piece

/**
 * What a talk surface shows under one substance: the substance itself, the kind of thing it is,
 * why we can say so, and whether it is shown as ions ([ions]).
 */
data class SubstanceRow(
    val pieces: List<Piece>,
    val what: String,
    val why: String,
    val ions: Boolean,
)
