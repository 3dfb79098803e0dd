package com.mitafen.privera.feature.periodic.presentation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mitafen.privera.components.PriveraTheme

private val PERIOD_COLUMN = PeriodicGeometry.PERIOD_COLUMN
private val HEADER = PeriodicGeometry.HEADER
private val LONG_CELL = PeriodicTableLayout.CELL
private val TABLE_SIDE = PeriodicGeometry.TABLE_SIDE
/**
 * Columns 1 and 2 keep their numbers and every later column moves left by 14, so column 18 becomes
 * 4; rows are unchanged.
 */
private val LONG_CELLS: Map<Pair<Int, Int>, Int> = PeriodicTableLayout.CELLS.mapKeys { (r, c) ->
    (r to if (c <= 2) c else c - 14)
}

/** The long table's total width for the given mass display and the current font scale. */
@Composable
private fun longTableWidth(showMass: Boolean): Dp =
    TABLE_SIDE * 2 + PERIOD_COLUMN +
        PeriodicGeometry.longCellWidth(showMass, LocalDensity.current.fontScale) *
        18

@Composable
private fun LongTable(
    highlight: Highlight,
    selected: Int?,
    wrong: Int?,
    showMass: Boolean,
    onSelect: (Int) -> Unit,
) {
    val cellHeight = scaled(if (showMass || highlight.scaled) 46.dp else LONG_CELL)
    val cellWidth = PeriodicGeometry.longCellWidth(
        showMass,
        LocalDensity.current.fontScale,
    )
    Row(modifier = Modifier.padding(horizontal = TABLE_SIDE)) {
        Column {
            Spacer(Modifier.height(scaled(HEADER)))
            // Seven labels under a header-height spacer line up with the first seven grid rows.
            // The gap before row 7 comes after them, so it does not shift them.
            repeat(7) { period ->
                PeriodLabel(
                    text = (period + 1).toString(),
                    modifier = Modifier.width(PERIOD_COLUMN).height(cellHeight),
                )
            }
        }
        // Only the grid scrolls, so the period labels stay in view.
        Column(modifier = Modifier.horizontalScroll(rememberScrollState())) {
            Row(modifier = Modifier.height(scaled(HEADER))) {
                repeat(18) { group ->
                    HeaderText((group + 1).toString(), Modifier.width(cellWidth))
                }
            }
            repeat(9) { row ->
                // A gap sets the last two rows apart from the rest of the table.
                if (row == 7) Spacer(Modifier.height(PriveraTheme.spacing.s))
                Row(modifier = Modifier.height(cellHeight)) {
                    repeat(18) { column ->
                        val z = LONG_CELLS[row to column + 1]
                        if (z == null) {
                            // An empty position still takes a full cell width, so later cells stay
                            // under their group header.
                            Spacer(Modifier.width(cellWidth))
                        } else {
                            Cell(
                                z = z,
                                form = TableForm.LONG,
                                highlight = highlight,
                                selected = z == selected,
                                wrong = z == wrong,
                                showMass = showMass,
                                onSelect = onSelect,
                                modifier = Modifier.width(cellWidth).fillMaxHeight(),
                            )
                        }
                    }
                }
            }
        }
    }
}
