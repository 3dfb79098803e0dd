package com.mitafen.privera.core.triangle

import com.mitafen.privera.core.quadratic.Fraction

/** The outcome of parsing one input cell: a side, an angle in degrees, or an error message. */
internal sealed interface Parsed {
    /**
     * Sealed, so a `when` over Parsed must handle Side, Angle and Bad.
     */
    data class Side(val value: TValue, val text: String) : Parsed

    data class Angle(val degrees: Fraction, val text: String) : Parsed

    data class Bad(val message: String) : Parsed
}
