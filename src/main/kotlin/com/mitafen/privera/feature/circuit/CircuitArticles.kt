package com.mitafen.privera.feature.circuit

/**
 * Encyclopedia article id → circuit preset.
 */
val CIRCUIT_ARTICLES: Map<String, CircuitPreset> = mapOf(
    "physics.electricity.series" to CircuitPreset.SERIES,
    "physics.electricity.parallel" to CircuitPreset.PARALLEL,
    "physics.electricity.ohm" to CircuitPreset.MIXED,
    "physics.electricity.power" to CircuitPreset.MIXED,
)
