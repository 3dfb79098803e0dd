package com.mitafen.privera.core.units

/** A single unit inside a family: its symbol and how it converts to the SI unit. */
data class MeasureUnit(
    val symbol: String,
    /** Factor to multiply by to reach the family's SI unit. */
    val toSi: Double,
    /** The same factor as text. */
    val factor: String = "1",
    /** Where the factor comes from. */
    val definition: String? = null,
    /** Shown next to the symbol when symbols alone are ambiguous. */
    val caption: String? = null,
    /** When set, this unit is a power of the base unit, e.g. `m2` has power `2`. */
    val power: Int? = null,
    /** True when [factor] is an approximation of the definition. */
    val approximate: Boolean = false,
)
