/*
 * Immutable value that holds one element symbol with its count, mass, total and step.
 */
package com.mitafen.privera.core.chem

data class MolarRow(
    val symbol: String,
    val count: Int,
    val mass: Double,
    val total: Double,
    val step: Int,
)
