package com.mitafen.privera.core.redox

/**
 * The left flag applies to the whole substance, not to each cell.
 */
internal data class SchemeSubstance(val cells: List<SchemeCell>, val left: Boolean)
