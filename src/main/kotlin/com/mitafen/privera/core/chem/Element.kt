package com.mitafen.privera.core.chem

import kotlin.math.roundToInt

/**
 * schoolMass turns 1.008 into 1.0, and only "Cl" keeps 35.5.
 */
data class Element(
    val number: Int,
    val symbol: String,
    val mass: Double,
    val stable: Boolean,
) {
    /** Школьная масса: Cl = 35.5, для остальных — масса, округлённая до целого. */
    val schoolMass: Double get() = if (symbol == "Cl") 35.5 else mass.roundToInt().toDouble()
}
