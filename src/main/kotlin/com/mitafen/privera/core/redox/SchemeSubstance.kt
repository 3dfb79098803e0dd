/*
 * Groups a substance's scheme cells, as used in RedoxLayout, with its left flag.
 */
package com.mitafen.privera.core.redox

data class SchemeSubstance(val cells: List<SchemeCell>, val left: Boolean)
