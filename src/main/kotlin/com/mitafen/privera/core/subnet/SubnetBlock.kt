/*
 * Defines the kinds of block a layout can hold: formula lines, bit rows, binary text or a grid.
 */
package com.mitafen.privera.core.subnet

import com.mitafen.privera.core.steps.FormulaLine

sealed interface SubnetBlock {
    data class Formula(val lines: List<FormulaLine>) : SubnetBlock

    /**
     * The header is optional; every block kind except Formula carries a step number.
     */
    data class Bits(val rows: List<BitsRow>, val labelHeader: String = "") : SubnetBlock

    data class Binary(val text: String, val step: Int) : SubnetBlock

    data class Grid(val rows: List<GridRow>, val step: Int) : SubnetBlock
}
