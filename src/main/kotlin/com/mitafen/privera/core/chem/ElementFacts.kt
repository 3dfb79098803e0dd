package com.mitafen.privera.core.chem

/** One element's reading-store entry. */
data class ElementFacts(
	/** Atomic number Z. */
	val number: Int,
	/** The element's name. */
	val name: String,
	/** How the name is read, when given. */
	val reading: String? = null,
	/** Electronegativity as written on the card, or null when there is none. */
	val electronegativity: String? = null,
	/** The element's oxidation states, or null when none are given. */
	val oxidationStates: List<Int>? = null,
)
