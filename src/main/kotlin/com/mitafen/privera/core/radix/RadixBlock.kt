/*
 * Defines the closed set of block kinds that make up a radix conversion scaffold, so a `when` over
 * them can cover every kind.
 */
package com.mitafen.privera.core.radix

import com.mitafen.privera.core.steps.FormulaLine

/** Ein darstellbarer Block im Radix-Umrechnungs-Gerüst. */
sealed interface RadixBlock {
    data class Stage(val title: String, val step: Int) : RadixBlock
    /**
     * The digits carry two step values, `numbersStep` and `step`.
     */
    data class Positions(val digits: List<String>, val numbersStep: Int, val step: Int) : RadixBlock
    data class Formula(val lines: List<FormulaLine>) : RadixBlock
    data class Division(val rows: List<DivisionRow>, val readStep: Int) : RadixBlock
    data class Groups(val groups: List<Group>, val step: Int) : RadixBlock
}
