package com.mitafen.privera.core.chem

/** Broad class of an element. */
enum class ElementKind {
	/**
	 * Declaration order sets each constant's ordinal and the order of entries.
	 */
	METAL, NONMETAL, NOBLE_GAS
}
