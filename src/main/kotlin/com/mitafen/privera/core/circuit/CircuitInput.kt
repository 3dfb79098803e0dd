/*
 * Bundles a circuit, its resistance texts by id, and an optional known quantity.
 */
package com.mitafen.privera.core.circuit

data class CircuitInput(
    val circuit: Circuit,
    val ohms: Map<Int, String>,
    val known: Known = Known.NONE,
    val knownAt: Int? = null,
    val knownText: String = "",
)
