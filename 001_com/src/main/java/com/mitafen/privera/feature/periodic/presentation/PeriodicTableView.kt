package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.core.chem.PeriodicLayout

// --- Grid geometry ---------------------------------------------------------------------
private val PERIOD_COLUMN = PeriodicGeometry.PERIOD_COLUMN
private val HEADER = 16.dp // group header (Roman numeral) cells
private val LONG_CELL = 36.dp // long table cells
private val SHORT_MAX_WIDTH = 720.dp // available width cap for the short grid

/** How much wider the VIII groups are than a regular cell. */
private const val VIII_WIDTH = 2.2f

/** Side margin of the table: half of the table padding. */
private val TABLE_SIDE = PeriodicGeometry.TABLE_PADDING / 2

/** Roman numerals for the group headers. */
private val ROMAN = listOf("I", "II", "III", "IV", "V", "VI", "VII", "VIII")

// --- Reverse lookups built from PeriodicLayout -----------------------------------------

/** SHORT form: (row, group) → atomic numbers, sorted by slot. */
private val SHORT_CELLS: Map<Pair<Int, Int>, List<Int>> =
    (1..118).groupBy { with(PeriodicLayout) { short(it) }.let { it.row to it.group } }
        .mapValues { (_, zs) -> zs.sortedBy { with(PeriodicLayout) { short(it) }.slot } }

/** LONG form: (row, column) → atomic number. */
private val LONG_CELLS: Map<Pair<Int, Int>, Int> =
    (1..118).associate { z ->
        val c = with(PeriodicLayout) { long(z) }
        (c.row to c.column) to z
    }

/** Scales [height] by the current font scale. */
@Composable
private fun scaled(height: Dp): Dp {
    // Reading LocalDensity inside a composable ties the result to composition, so a change of
    // system font scale recomposes callers with updated heights.
    val density = LocalDensity.current
    // Only fontScale is passed on; screen density is already handled when Dp converts to pixels,
    // so heights follow text size without being scaled twice.
    return PeriodicGeometry.scaled(height, density.fontScale)
}
