package com.mitafen.privera.feature.units

/**
 * Maps reference article ids to the units category they link to.
 */
val UNITS_ARTICLES: Map<String, String> = mapOf(
    "physics.intro.quantity" to "length",
    "physics.mechanics.speed" to "speed",
    "physics.mechanics.uniform" to "speed",
    "physics.pressure.atmospheric" to "pressure",
    "physics.electricity.power" to "energy",
    "physics.structure.temperature" to "temperature",
    "physics.mechanics.rotation" to "angle",
    "math.algebra.radian" to "angle",
    "math.geometry.units" to "length",
    "math.geometry.time-mass-units" to "time",
)
