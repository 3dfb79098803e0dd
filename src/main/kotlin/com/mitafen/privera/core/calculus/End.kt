package com.mitafen.privera.core.calculus

import com.mitafen.privera.core.quadratic.Fraction

/**
 * An end is either a fraction value, unfinished, or wrong.
 */
sealed interface End {
    data class Value(val x: Fraction) : End
    data object Unfinished : End
    data object Wrong : End
}
