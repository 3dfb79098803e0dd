/*
 * One table row; resistance is always text, while current, voltage and power may be null.
 */
package com.mitafen.privera.core.circuit

import com.mitafen.privera.core.steps.Piece

data class CircuitRow(
    val name: List<Piece>,
    val resistance: String,
    val current: String?,
    val voltage: String?,
    val power: String?,
)
