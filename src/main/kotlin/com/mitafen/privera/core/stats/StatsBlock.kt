package com.mitafen.privera.core.stats

import com.mitafen.privera.core.steps.FormulaLine

/**
 * Sealed, so a when over blocks must handle both Table and Formula.
 */
sealed interface StatsBlock {
    /** Intermediate results laid out in columns. */
    data class Table(val headers: List<String>, val rows: List<List<String>>, val step: Int) : StatsBlock

    /** A formula expression, line by line. */
    data class Formula(val lines: List<FormulaLine>) : StatsBlock
}
