package com.mitafen.privera.feature.circuit

import com.mitafen.privera.core.circuit.Circuit
import com.mitafen.privera.core.circuit.Group
import com.mitafen.privera.core.circuit.Known
import com.mitafen.privera.core.circuit.Resistor

/**
 * Ready circuits to start from: the scheme, the resistances of R1…RN in tree order and the known
 * voltage or current of the whole circuit.
 */
enum class CircuitPreset(
    val circuit: Circuit,
    val ohms: List<String>,
    val known: Known,
    val value: String,
) {
    SERIES(Circuit.row(3, parallel = false), listOf("2", "3", "5"), Known.VOLTAGE, "20"),
    PARALLEL(Circuit.row(2, parallel = true), listOf("6", "3"), Known.VOLTAGE, "12"),

    /** R1 in series with R2 ∥ R3. */
    MIXED(
        Circuit(Group(4, false, listOf(Resistor(1), Group(5, true, listOf(Resistor(2), Resistor(3))))), 6),
        listOf("2", "6", "3"),
        Known.VOLTAGE,
        "12",
    ),
}
