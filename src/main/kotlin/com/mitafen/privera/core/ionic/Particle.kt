package com.mitafen.privera.core.ionic

import com.mitafen.privera.core.steps.Piece

/**
 * One particle of a substance or ionic limb, the raw material for showing a reaction.
 *
 * [charge] is what this particle contributes to the limb's total charge.
 *
 * [atoms] is how many of each element this particle brings to the count.
 *
 * [mark] is how this particle leaves, if it does: the product arrow attached to it.
 */
data class Particle(
    val key: String,
    val pieces: List<Piece>,
    val markup: String,
    val charge: Int,
    val atoms: Map<String, Int>,
    val mark: Mark?,
)
