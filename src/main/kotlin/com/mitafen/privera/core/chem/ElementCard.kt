package com.mitafen.privera.core.chem

import com.mitafen.privera.core.steps.Piece

/** The full card for one element. */
data class ElementCard(
	val number: Int,
	val symbol: String,
	val name: String,
	val reading: String?,
	val mass: List<Piece>,
	val position: String,
	val nature: String,
	val shells: String,
	val configuration: List<Piece>,
	val configurationNote: String?,
	val particles: String,
	val electronegativity: String?,
	val radius: String?,
	val oxidation: String?,
)
