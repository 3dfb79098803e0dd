package com.mitafen.privera.core.units

/** A family of units measuring one kind of quantity: length, mass, and so on. */
data class Quantity(
    val id: String,
    val title: String,
    val units: List<MeasureUnit>,
    /** The family's SI unit, must match one unit's symbol. */
    val si: String,
    val start: String,
    /** How the family converts. */
    val kind: Kind = Kind.FACTOR,
) {
    /** How a family converts. Most are a single factor; temperature is not. */
    enum class Kind { FACTOR, TEMPERATURE, ANGLE }

    /** The SI unit; throws when no unit carries the [si] symbol. */
    val siUnit: MeasureUnit get() = units.first { it.symbol == si }

    /** The unit with the given symbol, or null. */
    fun unit(symbol: String) = units.firstOrNull { it.symbol == symbol }
}
