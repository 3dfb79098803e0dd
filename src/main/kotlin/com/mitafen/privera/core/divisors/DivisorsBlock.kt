package com.mitafen.privera.core.divisors

import com.mitafen.privera.core.steps.FormulaLine

/**
 * Blocks of a divisors layout; every kind except Formula carries the step at which it appears.
 */
sealed interface DivisorsBlock {
    /** A stage header shown at this step. */
    data class Stage(val title: String, val step: Int) : DivisorsBlock

    /** The factor table: each row pairs a dividend with its divisor (null when there is none). */
    data class FactorTable(val rows: List<FactorRow>, val step: Int) : DivisorsBlock

    /** Divisor pairs shown at this step. */
    data class Pairs(val pairs: List<DivisorPair>, val step: Int) : DivisorsBlock

    /** The lines of the formula. */
    data class Formula(val lines: List<FormulaLine>) : DivisorsBlock
}
