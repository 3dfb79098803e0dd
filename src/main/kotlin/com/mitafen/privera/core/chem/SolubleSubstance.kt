/*
 * Holds one substance's pieces, plain text, name and solubility, plus a color and note that may be
 * null.
 */
package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.Piece

data class SolubleSubstance(
    val pieces: List<Piece>,
    val plain: String,
    val name: String,
    val solubility: Solubility,
    val color: String?,
    val note: String?,
)
